/*
 * Shows and edits the attachment list for one message. The message is either an existing one found
 * in MessagePool by the "MessageGUID" extra, or an unsaved OutgoingMessage handed over beforehand
 * through the static setPendingMessage. Row taps from AttachmentAdapter come back through
 * onAttachmentAction, which removes a queued file, asks InkyInterfaceService to fetch a part, or
 * opens or shares a downloaded file through the attachments FileProvider. A picked file goes
 * through openFilePicker, onActivityResult, an access check with a possible storage-permission
 * round trip, then startCopyTask, whose loader reports to statusListener, which adds the file to
 * pendingMessage and the list. A local broadcast receiver, live only between onResume and onPause,
 * refreshes rows and shows alerts.
 */
package com.branezo.inky_secure.composer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.msg.Attachment;
import com.branezo.inky_secure.msg.AttachmentState;
import com.branezo.inky_secure.msg.Message;
import com.branezo.inky_secure.msg.MessagePool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AttachmentList extends AppCompatActivity implements AttachmentClickListener {

    ListView attachmentListView;
    AttachmentAdapter attachmentAdapter;

    /**
     * Stays 0 unless the activity was opened with a "MessageGUID" extra; the update receiver
     * compares broadcast ids against it.
     */
    int messageId;

    /**
     * Request code that onActivityResult matches to recognise the file picker's reply.
     */
    private static final int PICK_FILE_REQUEST = 0;

    /**
     * Static, so it is shared by every instance and outlives the activity; onCreate clears it when
     * a "MessageGUID" extra is present, and statusListener only adds picked files while it is set.
     */
    static OutgoingMessage pendingMessage; // we use this for a new message with no MSGUID yet

    /**
     * Built for each picked URI in onActivityResult and kept here so the permission callback can
     * start the same task later; set back to null when the URI is rejected.
     */
    private AttachmentLoader copyTask; // for copying the contents on the filePicker call

  public static void setPendingMessage(OutgoingMessage om)
  {
    pendingMessage = om;
  }

  /**
   * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test,
   * and the separator suffix keeps a sibling such as /data/appx from matching /data/app. If either
   * path cannot be canonicalised the answer is true, which makes onActivityResult refuse the file.
   */
  private boolean isInsideAppDataDir (String path)
  {
    try
    {
      String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    } catch (IOException e)
    {
      return true;
    }
  }

  /**
   * Does nothing while copyTask is null; otherwise the spinner and copying message go up before
   * start, and statusListener takes the spinner down again.
   */
  private void startCopyTask ()
  {
    if (copyTask != null)
    {
      AppHelper.showProgressSpinner(this);
      AppHelper.setProgressStatusMessage(this, getString(R.string.task_copying_files));
      copyTask.start();
    }
  }

  @Override
  public void onAttachmentAction (int position, Attachment attachment, boolean rightIcon)
  {
    // The row at position is what gets removed, while the switch and the other cases work on the
    // attachment argument.
    final Attachment item = attachmentAdapter.getItem(position);
    // The attachment's adapter field holds its AttachmentState, so the action depends on whether
    // the file is queued, fetchable or on disk; any other state ignores the tap.
    switch (attachment.adapter)
    {
      case QUEUE_FOR_SEND:
        // Delete
        pendingMessage.getAttachments().remove(item);
        attachmentAdapter.remove(item);
        attachmentAdapter.notifyDataSetChanged();
        AppHelper.setListViewHeightFromChildren(attachmentListView);
        break;

      case READY_TO_GET:
        // Start an explicit service intent to get this file
        attachment.adapter = AttachmentState.DOWNLOADING;
        Intent serviceIntent = new Intent(this, InkyInterfaceService.class);
        // The service receives the attachment's kind value as "GUID" and a one-element "Parts"
        // list holding its status value.
        serviceIntent.putExtra("CoreRequestType", ServiceRequest.REQUEST_MESSAGE_PARTS);
        serviceIntent.putExtra("GUID", attachment.kind);
        ArrayList<Integer> idList = new ArrayList<>(1);
        idList.add(attachment.status);
        serviceIntent.putExtra("Parts", idList);
        startService(serviceIntent);
        attachmentAdapter.notifyDataSetChanged();
        break;

      case READY_TO_VIEW:
        if (rightIcon)  // Share Button
        {
          // Share the attachment
          try
          {

            // getUriForFile throws IllegalArgumentException for a path outside the provider's
            // configured roots; the catch below only logs it and no share happens.
            final Uri uri = FileProvider.getUriForFile(
              this,
              "com.branezo.inky_secure.provider.attachments",
              new File(attachment.localPath));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The MIME type is rebuilt from its two parts, e.g. mimeType "image" and mimeSubtype
            // "png" give "image/png".
            shareIntent.setType(String.format("%s/%s", attachment.mimeType, attachment.mimeSubtype));
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Grants the chosen app temporary read access to the content URI, which it could not
            // open otherwise.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "How do you want to share?"));
          } catch (Exception e)
          {
            Log.e("AttachmentList::OnItemActionClicked", e.toString());
          }
          // Ends the case here so a share tap never also opens the viewer below.
          break;
        }

        // View the attachment
        try
        {
          final Uri uri = FileProvider.getUriForFile(
            this,
            "com.branezo.inky_secure.provider.attachments",
            new File(attachment.localPath));
          // Same provider URI as the share path, but sent as ACTION_VIEW with data and type set
          // together so the system picks a viewer for that type.
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_VIEW);
          String type = String.format("%s/%s", attachment.mimeType, attachment.mimeSubtype);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.setDataAndType(uri, type);
          startActivity(intent);
        } catch (Exception e)
        {
          Log.e("AttachmentList::iconClicked", e.toString());
        }
        break;

      default:
        break;
    }
  }

  /**
   * Registered in onResume and removed in onPause, so updates and alerts are handled only while
   * this page is in front.
   */
  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.branezo.inky_secure.MESSAGES_UPDATED".equals(action)) {
        ArrayList<Integer> updatedGUIDs = intent.getIntegerArrayListExtra("UpdatedGUIDs");
        int thisGUID;
        // Refreshes at most once per broadcast: the loop returns on the first id equal to
        // messageId, e.g. UpdatedGUIDs [4, 7] with messageId 7 gives one refresh.
        if (updatedGUIDs != null && updatedGUIDs.size() > 0) {
          for (int id : updatedGUIDs) {
            thisGUID = id;
            if (messageId == thisGUID) {
              // update the adapter
              attachmentAdapter.notifyDataSetChanged();
              return;
            }
          }
        }
      } else if ("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
        // The "Message" extra is HTML and is flattened to plain text before the alert is shown.
        AppHelper.showAlert(AttachmentList.this,
          intent.getStringExtra("Style"),
          intent.getStringExtra("Title"),
          Html.fromHtml(intent.getStringExtra("Message")).toString());
      }
    }
  };

  public void openFilePicker() {
    Intent intent = new Intent();
    // Any MIME type is offered; CATEGORY_OPENABLE limits the picker to URIs that can be opened as
    // streams, which the copy step needs.
    intent.setType("*/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(intent, PICK_FILE_REQUEST);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Uri uri;
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case PICK_FILE_REQUEST:
          uri = data.getData();
          // A picker that returns OK without a URI is reported as an error and no copy task is
          // created.
          if (uri == null) {
            Log.e("AttachmentList::onActivityResult", "NULL URI");
            AppHelper.hideProgressSpinner(this);
            AppHelper.showDialogRes(this, R.string.dialog_title_error, R.string.file_picker_error);

          } else {
            // Important: since the data that comes back from the Intent has to be copied into the application file area for attachments to work,
            // and since the process for getting that data is extremely inefficient, the approach here is to throw up a spinner
            // with a progress message, then get the data in a separate thread so as not to block the UI thread.
            copyTask = new AttachmentLoader(this, uri, statusListener);
            // Descriptors are opened and closed only to probe access, so permission and
            // missing-file failures surface here instead of inside the loader.
            try {
              String uriPath = uri.getPath();
              String uriScheme = uri.getScheme();
              if ("file".equals(uriScheme)) {
                // A file URI with no path, or one pointing into the app's own data directory, is
                // rejected before anything is opened.
                if (uriPath == null || isInsideAppDataDir(uriPath)) {
                  Log.e("AttachmentList::onActivityResult", "Inaccessible file URI");
                  statusListener.onError(R.string.error_empty_or_inaccessible);
                  copyTask = null;
                  return;
                }
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(uriPath), ParcelFileDescriptor.MODE_READ_ONLY);
                pfd.close();
              } else if ("content".equals(uriScheme)) {
                // try to get a file descriptor
                ContentResolver contentResolver = getContentResolver();
                ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
                if (pfd != null) {
                  pfd.close();
                }
              }
            } catch (SecurityException se) {
              // we have to open the filesystem permission dialog, and wait for user action before continuing here.
              Log.e("AttachmentRequest SE", se.toString());
              // With the permission missing, the copy waits for onRequestPermissionsResult, which
              // starts the kept copyTask; if it is already granted the exception falls through and
              // the copy is tried anyway.
              if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_READ_STORAGE_PERMISSION);
                return;
              }
            } catch (FileNotFoundException fnf) {
              Log.e("AttachmentList FNF", fnf.toString());
              statusListener.onError(R.string.error_empty_or_inaccessible);
              copyTask = null;
              return;
            } catch (IOException ioe) {
              Log.e("AttachmentList IOE", ioe.toString());
            }


            // if we haven't returned by now, we should have permission to access the file, so
            // start the copy task
            startCopyTask();
          }
          break;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // requestWindowFeature has to run before any content is set, so it comes ahead of
    // super.onCreate and setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // With neither a saved message id nor a pending message there is nothing to show, so the page
    // closes as cancelled.
    if (!intent.hasExtra("MessageGUID"))
    {
      if (pendingMessage == null)
      {
        // no message!
        setResult(RESULT_CANCELED);
        finish();
        return;
      }
      // else this is a new message that is not yet saved.
    }
    // From here on the result is RESULT_OK however the page closes, the cancel button included.
    setResult(RESULT_OK);
    setContentView(R.layout.attachment_page);

    // The "Type" extra goes to the adapter unchanged and is null when the caller did not supply
    // it.
    AttachmentType attachmentType = (AttachmentType) getIntent().getSerializableExtra("Type");
    findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    findViewById(R.id.attach_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openFilePicker();
      }
    });

    attachmentListView = (ListView) findViewById(R.id.attachment_list);
    attachmentAdapter = new AttachmentAdapter(this, this, attachmentType);
    attachmentListView.setAdapter(attachmentAdapter);

    if (intent.hasExtra("MessageGUID")) {
      messageId = intent.getIntExtra("MessageGUID", 0);
      Message m = MessagePool.getMessage(messageId);
      if (m != null) {
        LinkedHashMap<String, Attachment> existingAttachments = m.getAttachments();
        if (existingAttachments != null) {
          for (Attachment a : existingAttachments.values()) {
            attachmentAdapter.add(a);
          }
        }
      }
      // Opening an existing message drops any pending one, so the block below is skipped and
      // statusListener stops accepting picked files.
      pendingMessage = null;
    }

    if (pendingMessage != null) {
      ArrayList<Attachment> attachments = pendingMessage.getAttachments();
      if (attachments != null) {
        for (Attachment attachment : attachments) {
          // Every attachment of an unsaved message is forced to QUEUE_FOR_SEND, the state whose
          // tap removes it.
          attachment.adapter = AttachmentState.QUEUE_FOR_SEND;
          attachmentAdapter.add(attachment);
        }
      }
    }
    AppHelper.setListViewHeightFromChildren(attachmentListView);
  }

  /**
   * Hiding the spinner here also covers a copy that is still running when the page is destroyed.
   */
  @Override
  protected void onDestroy()
  {
    // clean up
    AppHelper.hideProgressSpinner(this);
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    @NonNull String permissions[],
    @NonNull int[] grantResults) {
    // Only a single granted result restarts the copy; a denial or a cancelled request, whose
    // arrays are empty, leaves the picked file unattached.
    if (requestCode == Constants.REQUEST_READ_STORAGE_PERMISSION) {

      // If request is cancelled, the result arrays are empty.
      if (grantResults.length == 1
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // OK, try again.
        startCopyTask();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.branezo.inky_secure.MESSAGES_UPDATED");
    intentFilter.addAction("com.branezo.inky_secure.SHOW_ALERT");
    LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
  }

  /**
   * The overlay depth is raised in onStart and lowered in onStop, so each visible period changes
   * it by one in each direction.
   */
  @Override
  protected void onStart() {
    super.onStart();
    InboxPage.incrementOverlayDepth();
  }

  @Override
  protected void onStop() {
    super.onStop();
    InboxPage.decrementOverlayDepth();
  }

  /**
   * Callbacks from AttachmentLoader; both hand their view work to runOnUiThread so it runs on the
   * UI thread whichever thread reports.
   */
  AttachmentListener statusListener = new AttachmentListener() {
    @Override
    public void onAttachmentReady(File finalFile, String originalFilename, long size) {
      // A null file means the copy failed, so the method returns before touching pendingMessage.
      if (finalFile == null) {
        Log.e("AttachmentStatusListener", "Error copying attachment file");
        return;
      }
      if (pendingMessage == null) {
        Log.e("AttachmentStatusListener", "Null pending message");
        return;
      }

      // The attachment is created through pendingMessage, marked queued so it can be deleted from
      // the list, and points at the copied file rather than the picked URI.
      final Attachment attachment = pendingMessage.newAttachment();
      attachment.size = size;
      attachment.fileName = originalFilename;
      attachment.adapter = AttachmentState.QUEUE_FOR_SEND;
      attachment.localPath = finalFile.getAbsolutePath();

      // And update the list
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          attachmentAdapter.add(attachment);
          AppHelper.setListViewHeightFromChildren(attachmentListView);
          AppHelper.hideProgressSpinner(AttachmentList.this);
        }
      });
    }

    @Override
    public void onError(final int errorId) {
      // switch to the right thread
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Clears any spinner from startCopyTask, then shows the error by its string resource id.
          AppHelper.hideProgressSpinner(AttachmentList.this);
          AppHelper.showDialogRes(AttachmentList.this, R.string.dialog_title_error, errorId);
        }
      });
    }

  };

}
