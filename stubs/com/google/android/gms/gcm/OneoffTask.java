/*
 * Builds a one-off task from a service class name, tag, network and persistence flags, and a
 * window whose end must not precede its start.
 */
package com.google.android.gms.gcm;

/**
 * Stand-in for play-services-gcm's OneoffTask: a task run once, inside an execution window given
 * in seconds from now.
 */
public class OneoffTask extends Task {

    final long mWindowStart;
    final long mWindowEnd;

    private OneoffTask(Builder builder) {
        super(builder);
        mWindowStart = builder.mWindowStart;
        mWindowEnd = builder.mWindowEnd;
    }

    public static class Builder extends Task.Builder {
        long mWindowStart;
        long mWindowEnd;

        public Builder setService(Class<? extends GcmTaskService> service) {
            mServiceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            mWindowStart = windowStartSeconds;
            mWindowEnd = windowEndSeconds;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            mRequiredNetwork = requiredNetworkState;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            mUpdateCurrent = updateCurrent;
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            mPersisted = persisted;
            return this;
        }

        @Override
        public OneoffTask build() {
            if (mServiceName == null || mTag == null || mWindowEnd < mWindowStart) {
                throw new IllegalArgumentException("a task needs a service, a tag and a valid window");
            }
            return new OneoffTask(this);
        }
    }
}
