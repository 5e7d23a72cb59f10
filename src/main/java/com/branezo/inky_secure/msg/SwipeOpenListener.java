package com.branezo.inky_secure.msg;

class SwipeOpenListener implements com.b.a.b {
    public int position;
    final SwipableListView list;

    SwipeOpenListener(SwipableListView list) {
        this.list = list;
    }

    @Override
    public void a(com.b.a.a_2 animation) {

    }

    /**
     * Marks the item revealed, stores it as pendingPosition and returns the scroll state to IDLE;
     * the listener hears it as onItemDismissed.
     */
    @Override
    public void b(com.b.a.a_2 animation) {
        list.animatingOpen = false;
        list.itemRevealed = true;
        list.swipeListener.onItemDismissed(position);
        list.pendingPosition = position;
        list.swipeScrollState = ScrollDirection.IDLE;
    }

    @Override
    public void c(com.b.a.a_2 animation) {

    }

    @Override
    public void d(com.b.a.a_2 animation) {

    }
}
