/*
 * Stand-in for the ConvenientBanner library's page listener (small working replacement): told the index
 * (0..n-1) of every page that becomes current, by a swipe or by turning.
 */
package com.bigkoo.convenientbanner;

public interface CBPageSelectedListener {

    void onPageSelected(int index);
}
