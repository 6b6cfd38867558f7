package br.com.quadevo.mdm.libs.android.appbehavior.activities;

/**
 * The orders of the installed-apps list: by name, by size, by last update and by first install.
 */
enum SortOrder {
    /**
     * ALL stands for the by-name order. Each other pair is one key sorted in two directions.
     */
    ALL, SIZE_MORE, SIZE_LESS, UPDATE_MORE, UPDATE_LESS, INSTALL_MORE, INSTALL_LESS
}
