/*
 * Small replacement for UltimateRecyclerView's fade-in animator (the library is not served): the
 * support library's default animator already fades added rows in.
 */
package com.marshalchen.ultimaterecyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

public class FadeInAnimator extends DefaultItemAnimator {
}
