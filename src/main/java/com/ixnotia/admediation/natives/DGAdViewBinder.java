/*
 * Holds a native ad's layout id and the view ids the renderer fills. It is built through Builder,
 * so a binder cannot change once made.
 */
package com.ixnotia.admediation.natives;

/**
 * The layout a native ad is inflated from and the ids of the views its parts go into. An id left
 * at 0 is skipped when the ad is rendered.
 */
public class DGAdViewBinder {
    /**
     * Package-private; DGAdStaticNativeAdRenderer reads these fields directly.
     */
    final int layoutId;
    final int titleId;
    final int textId;
    final int mediaLayoutId;
    final int iconImageId;
    final int callToActionId;
    final int privacyInformationIconImageId;

    /**
     * Reads the builder's fields once; the binder keeps no reference to the builder.
     */
    private DGAdViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        mediaLayoutId = builder.mediaLayoutId;
        iconImageId = builder.iconImageId;
        callToActionId = builder.callToActionId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    /**
     * Only the layout id is required. Any id setter left uncalled leaves its id at 0, so that part
     * is not rendered. Each setter returns the builder for chaining, and a later call for the same
     * id overwrites the earlier one.
     */
    public static final class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int mediaLayoutId;
        private int iconImageId;
        private int callToActionId;
        private int privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder textId(int id) {
            textId = id;
            return this;
        }

        public Builder mediaLayoutId(int id) {
            mediaLayoutId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            privacyInformationIconImageId = id;
            return this;
        }

        /**
         * Copies the current values, so changing the builder afterwards does not affect binders
         * already built.
         */
        public DGAdViewBinder build() {
            return new DGAdViewBinder(this);
        }
    }
}
