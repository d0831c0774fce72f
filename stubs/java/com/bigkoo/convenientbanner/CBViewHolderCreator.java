/*
 * Stand-in for the ConvenientBanner library's holder factory (small working replacement): called once per
 * banner page; what it creates must be a Holder of the banner's item type.
 */
package com.bigkoo.convenientbanner;

public interface CBViewHolderCreator<H> {

    H createHolder();
}
