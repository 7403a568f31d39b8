/* Part of the billing stand-in (see BillingClient), which sells nothing and so never makes one. */
package com.android.billingclient.api;

public class SkuDetails {
}
