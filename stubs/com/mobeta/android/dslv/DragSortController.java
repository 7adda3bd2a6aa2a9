package com.mobeta.android.dslv;

/**
 * A stand-in for mobeta's DragSortController (served by no registry here). The app only declares
 * a field of this type; DragSortListView's stand-in drags by itself.
 */
public class DragSortController {
}
