// Stand-in (scrambled name kept as the app writes it) for the group listener of a sticky-header
// RecyclerView decoration library: gives the group name of the row at a position, or null.
package com.c.a.a.a;

public interface a_2 {

    String a(int position);
}
