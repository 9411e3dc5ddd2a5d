/*
 * The two operations a store implementation provides: indexing an item for later lookups and
 * starting its purchase. AmazonStore implements both.
 */
package com.ralretia.dowfoundation;

//===============================================================================================
//  AppStoreInterface
//===============================================================================================
public interface AppStoreInterface {
    void registerAppStoreItem(AppStoreItem item);
    void buyProduct(AppStoreItem item);
}
//===============================================================================================
