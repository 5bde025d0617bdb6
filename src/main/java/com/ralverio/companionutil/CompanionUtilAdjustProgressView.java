/*
 * Four-slot animated progress indicator. Construction inflates a layout and wraps its four image
 * views in ProgressSlot objects, and startAnimations gives each slot the same animation, staggered
 * 200 ms per index. When a slot's animation ends, its image is hidden, swapped for a random shape
 * that does not put a cross in three or more slots, and restarted. Slot 0's end also sets a common
 * base time that keeps the four in step. stopAnimations cancels without firing those end handlers,
 * and resetSlots returns each slot to its src image.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CompanionUtilAdjustProgressView extends LinearLayout {

    /**
     * Resolved by name during field initialization, which runs after the LinearLayout constructor
     * has set the context and before initViews.
     */
    private final int[] drawableIds = {
            getDrawableRes("companionutil_drawable_progress_square"),
            getDrawableRes("companionutil_drawable_progress_triangle"),
            getDrawableRes("companionutil_drawable_progress_cross"),
            getDrawableRes("companionutil_drawable_progress_circle")
    };

    // Combinations that are not allowed (-1 matches any image): three crosses at once
    private final int[][] transitionTable = {
            {-1, getDrawableRes("companionutil_drawable_progress_cross"), getDrawableRes("companionutil_drawable_progress_cross"), getDrawableRes("companionutil_drawable_progress_cross")},
            {getDrawableRes("companionutil_drawable_progress_cross"), -1, getDrawableRes("companionutil_drawable_progress_cross"), getDrawableRes("companionutil_drawable_progress_cross")},
            {getDrawableRes("companionutil_drawable_progress_cross"), getDrawableRes("companionutil_drawable_progress_cross"), -1, getDrawableRes("companionutil_drawable_progress_cross")},
            {getDrawableRes("companionutil_drawable_progress_cross"), getDrawableRes("companionutil_drawable_progress_cross"), getDrawableRes("companionutil_drawable_progress_cross"), -1}
    };

    /**
     * Holds slots 0 to 3 in order. It stays empty in edit mode, and isAllowedState indexes all
     * four directly.
     */
    private final List<ProgressSlot> slots = new ArrayList<>();

    public CompanionUtilAdjustProgressView(Context context) {
        super(context);
        initViews(context);
    }

    public CompanionUtilAdjustProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CompanionUtilAdjustProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflate progress layout
     * Callable from inherited classes
     */
    protected View inflateLayout(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With this view as root, the inflated views become its children and inflate returns this
        // view, so the lookups in initViews search it.
        View layout = layoutInflater.inflate(getLayoutRes("companionutil_layout_progress_view"), this);
        return layout;
    }

    private void initViews(Context context) {
        if (this.isInEditMode()) {
            return;
        }

        View layout = inflateLayout(context);

        // complete initializing slots 1 - 4
        slots.add(new ProgressSlot(0,
                (CompanionUtilAdjustProgressImageView) layout.findViewById(getIdRes("com_ralverio_companionutil_id_progress_animation_imageview1"))
        ));
        slots.add(new ProgressSlot(1,
                (CompanionUtilAdjustProgressImageView) layout.findViewById(getIdRes("com_ralverio_companionutil_id_progress_animation_imageview2"))
        ));
        slots.add(new ProgressSlot(2,
                (CompanionUtilAdjustProgressImageView) layout.findViewById(getIdRes("com_ralverio_companionutil_id_progress_animation_imageview3"))
        ));
        slots.add(new ProgressSlot(3,
                (CompanionUtilAdjustProgressImageView) layout.findViewById(getIdRes("com_ralverio_companionutil_id_progress_animation_imageview4"))
        ));
    }

    /**
     * init and start animations for slots
     */
    public void startAnimations() {
        // init slots animations
        for (final ProgressSlot slot : slots) {
            // start animation
            slot.animation = AnimationUtils.loadAnimation(slot.imageView.getContext(), getAnimResId("companionutil_anim_progress"));
            // Only the first cycle uses the per-slot offset of 0, 200, 400 or 600 ms.
            slot.animation.setStartOffset(slot.startOffset);
            slot.animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    slot.imageView.setAlpha(0.7f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ignores the end of an animation that is no longer this slot's current one,
                    // such as one replaced by a later startAnimations call.
                    if (slot.animation != animation) {
                        return;
                    }
                    slot.imageView.setAlpha(0.0f);
                    int prevId = slot.imageResId;
                    Random r = new Random();
                    int retryCount = 0;
                    // Makes up to seven random picks, each checked against the other slots'
                    // current images. If all are rejected, the previous image is restored.
                    for (retryCount = 0; retryCount < 7; retryCount++) {
                        slot.imageResId = drawableIds[r.nextInt(drawableIds.length)];
                        if (isAllowedState()) {
                            break;
                        }
                    }
                    if (retryCount >= 7) {
                        slot.imageResId = prevId;
                    }
                    slot.imageView.setImageResource(slot.imageResId);

                    slot.animation.setStartOffset(0);
                    // Slot 0's end sets one base time for all slots, so slot i next starts at base
                    // + 200 × i; e.g. base 5000 ms gives 5000, 5200, 5400 and 5600. The other
                    // slots pick up their new start time when their own end handlers call start.
                    if (slot == slots.get(0)) {
                        final long startTime = AnimationUtils.currentAnimationTimeMillis();
                        for (ProgressSlot pslot : slots) {
                            pslot.updateStartTime(startTime);
                        }
                    }
                    slot.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            slot.start();
        }

    }

    public void stopAnimations() {
        for (final ProgressSlot slot : slots) {
            slot.cancel();
        }
    }

    /**
     * to hide, animation will be stopped
     */
    public void hide() {
        this.setVisibility(INVISIBLE);
        stopAnimations();
    }

    /**
     * resets every slot to its initial image
     */
    public void resetSlots() {
        for (int i = 0; i < slots.size(); ++i) {
            final ProgressSlot slot = slots.get(i);
            slot.reset();
        }
    }

    /**
     * Returns false when the four current ids match a row of transitionTable, where -1 matches
     * anything. Each row has a cross in three positions, so cross, square, cross, cross matches
     * the second row and is rejected, while two crosses pass.
     */
    private boolean isAllowedState() {
        int[] currentState = {
                slots.get(0).imageResId,
                slots.get(1).imageResId,
                slots.get(2).imageResId,
                slots.get(3).imageResId
        };
        for (int[] trs : transitionTable) {
            int i = 0;
            for (; i < currentState.length; ++i) {
                if (trs[i] != -1 && trs[i] != currentState[i]) {
                    break;
                }
            }
            if (i >= currentState.length) {
                return false;
            }
        }
        return true;
    }

    private int getAnimResId(String name) {
        return ResourceLocator.getIdentifier(this.getContext(), "anim", name);
    }

    private int getIdRes(String name) {
        return ResourceLocator.getIdentifier(this.getContext(), "id", name);
    }

    private int getDrawableRes(String name) {
        return ResourceLocator.getIdentifier(this.getContext(), "drawable", name);
    }

    protected int getLayoutRes(String name) {
        return ResourceLocator.getIdentifier(this.getContext(), "layout", name);
    }

    /**
     * Per-slot state: the image view, its current animation, the drawable id it shows, its fixed
     * start offset and the start time for the next run.
     */
    private static class ProgressSlot {
        private CompanionUtilAdjustProgressImageView imageView = null;
        private Animation animation = null;
        private int imageResId = 0;
        private long startOffset = 0;
        private long startTime = 0;

        /**
         * index : Progress slot index begins from 0
         */
        public ProgressSlot(int index, CompanionUtilAdjustProgressImageView imageView) {
            this.imageView = imageView;
            scaleView(this.imageView);
            // Wait 200 x index ms start for each slot
            this.startOffset = (long) index * 200L;

            /* reset it before first start */
            this.reset();
        }

        /**
         * Scales the inflated layout params and sets all four paddings to the scaled top padding.
         * The int fields truncate, e.g. 45 × 1.5 = 67.5 becomes 67. This runs once per slot, so
         * later scale changes are not applied here.
         */
        private void scaleView(ImageView imageView) {
            float ratio = AuthManager.getInstance().getScale();
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height *= ratio;
            layoutParams.width *= ratio;
            int padding = (int) (imageView.getPaddingTop() * ratio);
            imageView.setPadding(padding, padding, padding, padding);
        }

        /**
         * Resets the tracked id together with the shown image, so isAllowedState checks what is on
         * screen.
         */
        public void reset() {
            imageResId = imageView.getInitialImageResourceId();
            imageView.resetImage();
        }

        /**
         * setAnimation schedules the animation for startTime instead of running it now, which lets
         * all slots follow slot 0's base time.
         */
        public void start() {
            animation.setStartTime(startTime);
            imageView.setAnimation(animation);
        }

        public void updateStartTime(long baseTime) {
            startTime = startOffset + baseTime;
        }

        /**
         * The listener is removed first so that cancel's end callback cannot pick a new image and
         * restart the slot. Clearing the field makes a second cancel do nothing.
         */
        public void cancel() {
            if (animation != null) {
                animation.setAnimationListener(null);
                animation.cancel();
                animation = null;
            }
        }
    }

}
