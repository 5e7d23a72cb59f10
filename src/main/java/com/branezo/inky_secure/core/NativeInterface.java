/*
 * Links the Dispatcher to a native core: the native methods send JSON commands, start the core
 * with its directory, extension and salt settings, close its socket and report UI readiness, while
 * the Java methods forward core responses to the Dispatcher and delegate checksum work to
 * AppHelper's AES helpers.
 */
package com.branezo.inky_secure.core;

import com.branezo.inky_secure.helper.AppHelper;

public class NativeInterface {

    private Dispatcher _dispatcherInst = null;


    public NativeInterface(Dispatcher dispatcher) {

        this._dispatcherInst = dispatcher;

    }

    public native void jniOutSendUIJsonToCore(String command, String json);
    public native void jniOutSendUICmdToUI(String[] messageArgs);
    public native void jniOutStartCore(String settings_baseDir, String settings_backupDir,
                                       String settings_archiveExtension, String settings_attachmentExtension,
                                       String settings_customFileExtension, String settings_accountInfoDir,
                                       String settings_EncryptionSalt, String settings_configDir);
    public native void jniOutCloseCoreSocket();
    public native void jniOutUIReady();

    public String convertChecksum(String txt, String checksum, boolean doEncrypt) {

        return AppHelper.aesTransform(txt, checksum, doEncrypt);

    }

    public String getChecksum() {

        return AppHelper.generateAesKey();

    }

    public void jniCallbackCoreResponse(String cmdStr, String dataStr) {

        // The order flips here: dispatchCoreResponse takes the data first and the command second.
        this._dispatcherInst.dispatchCoreResponse(dataStr, cmdStr);

    }


}
