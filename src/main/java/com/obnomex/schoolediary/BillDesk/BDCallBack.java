/*
 * Receives payment results from the payment SDK through LibraryPaymentStatusProtocol and hands the
 * status string to BDStatus. The object is Parcelable so it can be passed inside an Intent or
 * Bundle. Only TAG is written by writeToParcel and read back by the Parcel constructor, so a
 * rebuilt instance has no ctx.
 */
package com.obnomex.schoolediary.BillDesk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.billdesk.sdk.LibraryPaymentStatusProtocol;

public class BDCallBack implements LibraryPaymentStatusProtocol, Parcelable {

    String TAG = "BDCallback ::: > ";
    private Context ctx;

    public BDCallBack(Context ctx) {
        this.ctx = ctx;
    }
    protected BDCallBack(Parcel in) {
        TAG = in.readString();
    }

    @Override
    public void paymentStatus(String status, Activity context) {
        Log.e(TAG, "paymentStatus(String status, Activity context)....::::status:::::" + status);
        Toast.makeText(context, "PG Response:: " + status, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(context, BDStatus.class);
        intent.putExtra("status", status);
        context.startActivity(intent);
        context.finish();
    }

    /**
     * tryAgain, onError and cancelTransaction only log; none of them opens BDStatus.
     */
    @Override
    public void tryAgain() {
        Log.e(TAG, "tryAgain() called");
    }


    @Override
    public void onError(Exception e) {
        Log.e(TAG, "onError() called with: e = [" + e + "]");
    }

    @Override
    public void cancelTransaction() {
        Log.e(TAG, "cancelTransaction() called");
    }

    @Override
    public int describeContents() {
        Log.e(TAG, "describeContents()....");
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Log.e(TAG, "writeToParcel(Parcel dest, int flags)....");
        dest.writeString(TAG);
    }

    /**
     * createFromParcel goes through the Parcel constructor, which must read values in the order
     * writeToParcel wrote them; here that is just TAG.
     */
    public static final Creator<BDCallBack> CREATOR = new Creator<BDCallBack>() {
        @Override
        public BDCallBack createFromParcel(Parcel in) {
            Log.e("TAG", "CallBackActivity createFromParcel(Parcel in)....");
            return new BDCallBack(in);
        }

        @Override
        public BDCallBack[] newArray(int size) {
            Log.e("TAG", "Object[] newArray(int size)....");
            return new BDCallBack[size];
        }
    };
}
