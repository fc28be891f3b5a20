/*
 * Holds one shared AtomModel. initAtom keeps the application context and swaps in an empty model,
 * and AtomBuilder.build copies uid and sid into whichever model is current when it runs.
 */
package com.util.app_utils.atom;

import android.content.Context;

public class AtomManager {
    private static final AtomManager sInstance = new AtomManager();

    private Context mContext;
    /**
     * Declared volatile, so a model swapped in by initAtom is seen by getAtomModel on other
     * threads.
     */
    private volatile AtomModel mAtomModel = new AtomModel();

    private AtomManager() {}

    public static AtomManager getInstance() {
        return sInstance;
    }

    /** Never null: a fresh model stands until initAtom replaces it. */
    public AtomModel getAtomModel() {
        return mAtomModel;
    }

    public void initAtom(Context context) {
        // The application context is kept rather than the one passed in; a null context stays
        // null.
        mContext = context == null ? null : context.getApplicationContext();
        mAtomModel = new AtomModel();
    }

    public AtomBuilder getAtomBuilder() {
        return new AtomBuilder();
    }

    public class AtomBuilder {
        private String mUid;
        private String mSid;

        public AtomBuilder setUidSid(String uid, String sid) {
            mUid = uid;
            mSid = sid;
            return this;
        }

        /** Writes the values into the current model. */
        public void build() {
            mAtomModel.uid = mUid;
            mAtomModel.sid = mSid;
        }
    }
}
