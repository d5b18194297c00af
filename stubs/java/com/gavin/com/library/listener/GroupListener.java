// Stand-in for the group listener of a sticky-header RecyclerView decoration library, which no
// registry serves: gives the group name of the row at a position, or null.
package com.gavin.com.library.listener;

public interface GroupListener {

    String getGroupName(int position);
}
