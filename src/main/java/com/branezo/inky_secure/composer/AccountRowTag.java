package com.branezo.inky_secure.composer;

import com.branezo.inky_secure.FolderManager;

/**
 * Tag for an account row. It holds the row's alias index and the FolderManager shown in it.
 */
class AccountRowTag {

    int aliasIndex;
    FolderManager folder;
    final Composer composer;

    AccountRowTag(Composer c) { composer = c; }
}
