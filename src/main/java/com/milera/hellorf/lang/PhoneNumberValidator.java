/*
 * Wraps an Android CountDownTimer that counts down from a limit, 60 seconds by default, in
 * one-second steps. It reports each remaining time to onCountDownTick and then reports 0 at the
 * end. close marks the instance closed and cancels the timer, and the isAvailable check inside
 * both callbacks keeps a late tick from reaching a closed instance.
 */
package com.milera.hellorf.lang;

import android.os.CountDownTimer;

import com.okandroid.boot.lang.Available;

import java.io.Closeable;
import java.io.IOException;

public abstract class PhoneNumberValidator implements Available, Closeable {

    private final String mPhone;
    private final long mMaxCountDown;

    private CountDownTimer mCountDownTimer;
    private boolean mClosed;

    public PhoneNumberValidator(String phone) {
        this(phone, 60 * 1000);
    }

    public PhoneNumberValidator(String phone, long maxCountDownMs) {
        mPhone = phone;
        mMaxCountDown = maxCountDownMs;
    }

    /**
     * Receives the milliseconds remaining, and 0 once finished.
     */
    protected abstract void onCountDownTick(long millisUntilFinished);

    public synchronized void startCountDown() {
        // Cancels any running timer first, so repeated calls restart the countdown instead of
        // running two at once.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mCountDownTimer = new CountDownTimer(mMaxCountDown, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isAvailable()) {
                    return;
                }
                // With the default limit, a tick at 59400 ms remaining is passed through
                // unchanged; a caller dividing by 1000 shows 59.
                onCountDownTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (!isAvailable()) {
                    return;
                }
                onCountDownTick(0);
            }
        };
        mCountDownTimer.start();
    }

    public String getPhone() {
        return mPhone;
    }

    @Override
    public boolean isAvailable() {
        return !mClosed;
    }

    @Override
    public synchronized void close() throws IOException {
        mClosed = true;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }
}
