// Stand-in for the Play in-app billing v3 AIDL interface IInAppBillingService and its Stub (normally an .aidl
// file copied into the app), no network. The service it hands out answers unpaid: getBuyIntent gives
// RESPONSE_CODE 3 (billing unavailable) and no buy intent. Only a test may make it answer owned
// (RESPONSE_CODE 7, item already owned) through Stub.setItemOwnedForTests.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
        private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
        private static boolean itemOwnedForTests;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** For tests only: makes the service answer that the item is already owned. */
        public static void setItemOwnedForTests(boolean owned) {
            itemOwnedForTests = owned;
        }

        /**
         * The service behind the binder: the binder's own one when it carries it, otherwise (also for the
         * null binder a host without the Play store hands over) the unpaid stand-in.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Stub() {
                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                           String developerPayload) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", itemOwnedForTests
                            ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                    return bundle;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
