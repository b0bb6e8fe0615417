/*
 * Shows a draggable floating icon over the host activity, plus a float menu, a bottom side panel
 * and a message bubble, each added straight to the activity's WindowManager. The lazily created
 * singleton builds the icon once in initIconView and shares one LayoutParams object, from
 * ensureLayoutParams, with the drag helper, touch handler, window helper and position holder, so
 * moving the icon means rewriting that object and updating the window. Dragging reports through
 * dragCallback. A drop on the side panel hides the icon and may open a dialog; a click runs
 * onIconClick, which hides the icon and opens the float menu through showFloatWindow. Icon
 * positions are stored per login open_id, and closeAllViews removes the views and clears the
 * singleton.
 */
package com.tencent.ysdk.shell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.msgbox.MsgItem;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.framework.SdkContext;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Apart from the instance lookup, nothing here is locked except setSourcesAndShow and
 * showIconWindow, which share the object's monitor; every other call runs on whatever thread calls
 * it.
 */
public class FloatIconManager {

    private Context context;
    /**
     * Set once initIconView has built the icon and its helpers, and cleared by closeAllViews;
     * while it is true, initIconView returns at once.
     */
    private boolean initialized;

    private IconView iconView;
    /**
     * Passed into IconViewImpl only when initIconView builds the view, and read again by
     * buildStatsMap for the report fields.
     */
    private FlashSource secondarySource;
    /**
     * setSourcesAndShow replaces this, but the icon view only receives it if initIconView has not
     * yet run.
     */
    public FlashSource primarySource;
    private FloatMenu floatMenu;
    private IconBinder iconBinder;
    private SideMenu sideMenu;
    private WindowHelper windowHelper;
    private IconSource iconSource;
    private WindowManager windowManager;

    /**
     * Created once by ensureLayoutParams and handed to several helpers, so every x, y, size or
     * flag written here is seen by all of them.
     */
    private WindowManager.LayoutParams iconLayoutParams;

    private View extraView;

    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built manager.
     */
    private static volatile FloatIconManager instance;

    /**
     * Static, so it outlives closeAllViews. The constructor sets it from the API level, and
     * initIconView may override it from local config.
     */
    private static boolean notchSupported;

    private TaskExecutor executor;

    /**
     * The icon position captured at drag start or before a message is shown. It is used to put the
     * icon back after the no-close dialog and to report the position before a move.
     */
    private Point lastPosition = new Point();

    /**
     * The bubble layout from the latest showIconBubble call; each call replaces it with a new
     * instance.
     */
    private IconBubbleLayout dragLayout;

    /**
     * Given to the window helper in initIconView, which calls these methods as the user touches
     * the icon.
     */
    private WindowHelper.DragListener dragCallback = new WindowHelper.DragListener() {
        @Override
        public void onDragStart() {
            if (iconView != null) {
                // Record where the drag began, for the move report and for restoring the icon if
                // the dialog is cancelled.
                WindowManager.LayoutParams layoutParams = ensureLayoutParams();
                lastPosition.x = layoutParams.x;
                lastPosition.y = layoutParams.y;
            }
        }

        @Override
        public void onDragMove(int x, int y) {
            if (iconView != null) {
                iconView.onMoving();
            }
            // The move is not saved while dragging. The side panel is attached on every step so
            // the user can drop the icon onto it.
            moveIconSilently(x, y);
            showFloatPanel(x, y);
        }

        @Override
        public void onDragEnd(int x, int y, int edge) {
            if (iconView == null) {
                return;
            }
            iconView.onDragFinished();
            iconView.reset();
            // Dropping over the side panel hides the icon (report type 1) and then asks
            // checkFloatPermission whether to show the dialog. Any other drop leaves the icon at
            // the final point, with the edge the helper worked out.
            if (sideMenu.isOverlapping(iconView.getView())) {
                hideIconWindow(1);
                checkFloatPermission();
            } else {
                // needSave is false on this path, so the drop position is not written to
                // IconPositionStore here.
                moveIconSilently(x, y);
                iconView.setEdge(edge);
                iconView.updateAppearance(false, iconView);
            }
            // The report compares lastPosition with the params as they stand now. The side panel
            // is then detached and the red point is refreshed.
            reportIconMove();
            setViewAttached(sideMenu, false);
            notifyStateChange();
        }

        @Override
        public void onCancel() {
            if (iconView != null) {
                iconView.reset();
            }
            setViewAttached(sideMenu, false);
        }

        @Override
        public void onClick(View view) {
            YLog.d("YSDK MyWindowManager", "onClick");
            // Clicks are ignored while an animation on the icon is still running.
            if (view.getAnimation() != null && view.getAnimation().hasStarted()) {
                return;
            }
            if (floatMenu != null) {
                floatMenu.syncIconState(iconView.getState());
            }
            if (SdkContext.getInstance().isMenuAutoExpand()) {
                floatMenu.expand();
            }

            onIconClick();
        }
    };

    /**
     * Double-checked lazy creation. After closeAllViews sets instance to null, the next call
     * builds a new manager with a new float menu and side panel.
     */
    public static FloatIconManager getInstance() {
        if (instance == null) {
            synchronized (FloatIconManager.class) {
                if (instance == null) {
                    instance = new FloatIconManager();
                }
            }
        }
        return instance;
    }

    /**
     * Needs the SDK context to hold an app context. The float menu and side panel made here last
     * until closeAllViews.
     */
    private FloatIconManager() {
        ScreenUtil.dp2px(SdkContext.getInstance().getAppContext(), 44.0f);
        context = SdkContext.getInstance().getAppContext();
        SdkContext.getInstance().ensureInit();
        executor = TaskExecutor.getInstance();

        floatMenu = new FloatMenu(context);
        sideMenu = new SideMenu(context);

        // Notch support defaults to on for API 28 and above. initIconView or setNotchSupported can
        // change it later.
        notchSupported = Build.VERSION.SDK_INT >= 28;
    }

    /**
     * Reads iconLayoutParams without a null check, so ensureLayoutParams must already have run.
     * The old point is written back and showIconWindow is called with no URL; if the icon exists,
     * that call only reshows it.
     */
    public void restorePosition() {
        this.iconLayoutParams.x = lastPosition.x;
        this.iconLayoutParams.y = lastPosition.y;
        showIconWindow(null);
    }


    /**
     * Runs on every global layout of the activity's decor view. The float menu's recorded rotation
     * flag is compared with the current one. On a change the menu is detached, and onIconClick
     * runs 10 ms later so the menu is rebuilt for the new layout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (floatMenu == null) {
                return;
            }

            boolean currentRotate = isRotationAllowed(SdkContext.getInstance().getActivity());
            boolean rotateChanged = currentRotate != floatMenu.isRotationAllowed();
            if (rotateChanged) {
                YLog.d("YSDK MyWindowManager", "\u6a2a\u7ad6\u5c4f\u53d1\u751f\u53d8\u5316");

                hideFloatWindow();

                TaskExecutor.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onIconClick();
                    }
                }, 10);
            }

            YLog.d("YSDK MyWindowManager", "\u5c4f\u5e55\u65b9\u5411\u53d1\u751f\u53d8\u5316");
        }
    };

    /**
     * 设置无关闭悬浮窗监听
     */
    private NoCloseListener noCloseListener = new NoCloseListener() {
        // The icon is made VISIBLE before moveIconWindow, because that method does nothing for a
        // view that is not visible. The position restored is the one from drag start, and it is
        // saved.
        @Override
        public void onNoCloseClick() {
            YLog.d("YSDK MyWindowManager", "onNoCloseClick");
            if (iconView == null) {
                return;
            }
            iconView.restore();
            iconView.reset();
            iconView.getView().setVisibility(View.VISIBLE);
            moveIconWindow(lastPosition.x, lastPosition.y, true, false);
            iconView.updateAppearance(false, iconView);
        }

        // Report type 2 marks a hide that came from the dialog, unlike type 1 from a drop and type
        // 0 from a click.
        @Override
        public void onNoCloseHidden() {
            hideIconWindow(2);
            if (iconView != null) {
                iconView.getView().setVisibility(View.GONE);
            }
        }
    };

    /**
     * Note the order y, then x. The bubble scales and fades in over 350 ms while the icon fades
     * from 0.35 to 0. For edges 2 and 3, the end handler moves the icon to x 0, or to the right
     * side when x is past half the window width. Example: width 1080, icon 132 and status bar 72
     * give 1080 - 132 - 72 = 876. The icon is then left invisible.
     */
    private void animateFloatMenu(final int y, final int x) {
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(dragLayout, "scaleX", 0f, 1.0f);
        anim1.setDuration(350);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(dragLayout, "alpha", 0f, 1.0f);
        anim3.setDuration(350);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.playTogether(anim1, anim3);
        animationSet.start();

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(iconView.getView(), "alpha", 0.35f, 0f);
        anim2.setDuration(350);

        anim2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                iconView.reset();
                iconView.updateAppearance(false, iconView);
                int valueX = 0;
                if (iconView.getEdge() == 2 || iconView.getEdge() == 3) {
                    if (x > ScreenUtil.getWindowWidth(context) * 0.5) {
                        int height = ScreenUtil.getScreenWidth(SdkContext.getInstance().getActivity());
                        int statusBarHeight = ScreenUtil.getStatusBarHeight(SdkContext.getInstance().getActivity());
                        valueX = height - iconView.getIconWidth() - statusBarHeight;
                    }
                    // Runs before the icon is set INVISIBLE, since moveIconWindow skips views that
                    // are not visible. This move is saved.
                    moveIconWindow(valueX, y, true, false);
                }
                iconView.getView().setAlpha(0f);
                iconView.getView().setVisibility(View.INVISIBLE);
            }
        });
        anim2.start();
    }

    /**
     * Does nothing unless the icon exists and is visible. It writes x, y and the flags into the
     * shared params, works out the edge from the new point using the helper's margin, and updates
     * the window. Only when needSave is true does it store the point for the current open_id.
     */
    private void moveIconWindow(final int x, final int y, final boolean needSave, boolean showMenu) {
        if (iconView != null && iconView.getView().getVisibility() == View.VISIBLE) {
            WindowManager.LayoutParams params = ensureLayoutParams();
            params.x = x;
            params.y = y;
            params.flags = showMenu ? 552 : 40;

            final int edge = IconEdgeHelper.computeEdge(iconView.getView(), params.x, params.y,
                    windowHelper.getEdgeMargin());

            getWindowManager().updateViewLayout(iconView.getView(), params);
            iconView.setEdge(edge);
            if (needSave) {
                IconPositionStore.save(UserModule.getInstance().getLoginRet().open_id, params.x, params.y);
            }
        }
    }

    /**
     * Snaps the point to the icon's edge. Edge 1 uses screenWidth - iconWidth - statusBar, edge 2
     * uses y = 0, edge 3 uses screenHeight - iconHeight, and any other edge uses x = 0. The window
     * helper gets that point, and then the point is shifted half an icon further out. Example: a
     * 132 px icon on the default edge ends at x = 0 - 66 = -66.
     */
    private void correctInitLocation(Point location) {
        final int screenWidth = ScreenUtil.getScreenWidth(SdkContext.getInstance().getActivity());
        final int screenHeight = ScreenUtil.getScreenHeight(SdkContext.getInstance().getActivity());
        int statusBarHeight = ScreenUtil.getStatusBarHeight(SdkContext.getInstance().getActivity());

        final int edge = iconView.getEdge();
        YLog.d("YSDK MyWindowManager", "iconViewLocationInitCorrect edge = "+edge);
        switch (edge) {
            case 1:
                location.x = screenWidth - iconView.getIconWidth() - statusBarHeight;
                updateViewPosition(iconView.getView(), location);
                // This half-icon shift happens after adjustPosition, so the caller receives a
                // different point from the one the helper saw.
                location.x = (int) (location.x + iconView.getIconWidth() / 2f);
                break;
            case 2:
                location.y = 0;
                updateViewPosition(iconView.getView(), location);
                location.y = (int) (location.y - iconView.getIconHeight() / 2f);
                break;
            case 3:
                location.y = screenHeight - iconView.getIconHeight();
                updateViewPosition(iconView.getView(), location);
                location.y = (int) (location.y + iconView.getIconHeight() / 2f);
                break;
            default:
                location.x = 0;
                updateViewPosition(iconView.getView(), location);
                location.x = (int) (location.x - iconView.getIconWidth() / 2f);
                break;
        }
        YLog.d("YSDK MyWindowManager", "iconViewLocationInitCorrect location = "+location.toString());
    }

    /**
     * Does nothing until initIconView has created the window helper.
     */
    private void updateViewPosition(View view, Point point) {
        if (windowHelper != null) {
            windowHelper.adjustPosition(view, point);
        }
    }

    /**
     * Called on the main queue from the bubble listener. When shouldHide is false, the bubble is
     * removed at once, the icon gets the given alpha, and it becomes visible 500 ms later. When
     * shouldHide is true, the bubble shrinks and fades over 350 ms and is removed 100 ms after
     * that, while the icon fades from 0 to 0.35.
     */
    private void toggleIconVisibility(final boolean shouldHide, final float iconAlpha) {
        if (!shouldHide) {
            dragLayout.setAlpha(0);
            removeDragLayout();
            iconView.getView().setAlpha(iconAlpha);
            TaskExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    iconView.getView().setVisibility(View.VISIBLE);
                }
            }, 500);
        } else {
            iconView.getView().setVisibility(View.VISIBLE);
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(dragLayout, "scaleX", 1.0f, 0f);
            anim1.setDuration(350);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(dragLayout, "alpha", 1.0f, 0f);
            anim3.setDuration(350);

            AnimatorSet animationSet = new AnimatorSet();
            animationSet.playTogether(anim1, anim3);
            animationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    dragLayout.setAlpha(0);
                    TaskExecutor.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeDragLayout();
                        }
                    }, 100);
                }
            });
            animationSet.start();

            ObjectAnimator anim2 = ObjectAnimator.ofFloat(iconView.getView(), "alpha", 0f, 0.35f);
            anim2.setDuration(350);

            anim2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Sets the final alpha again once the animation ends, so the icon rests at
                    // exactly 0.35.
                    iconView.getView().setAlpha(0.35f);
                }
            });
            anim2.start();
        }
    }

    private void applyFloatMenuItems(String[] keys) {
        floatMenu.setMenuItems(keys);
    }

    /**
     * Looks for an exact match among the comma-split tokens, with no trimming. "a,float_tab"
     * matches, "a, float_tab" does not, and an empty string splits to one empty token, giving
     * false.
     */
    private static boolean containsFloatTab(String config) {
        String[] items = config.split(",");
        for (String s : items) {
            if (s.equals("float_tab")) {
                return true;
            }
        }
        return false;
    }

    private boolean isRotationAllowed(Activity activity) {
        return floatMenu.checkRotationAllowed(activity);
    }

    /**
     * Built lazily, and the same object is returned from then on. The first call needs iconView to
     * be set, because it reads the icon size. It reads the stored point for the current open_id
     * and replaces a y of 0 or less with 92 dp; x is used as stored.
     */
    private WindowManager.LayoutParams ensureLayoutParams() {
        if (iconLayoutParams != null) {
            return iconLayoutParams;
        }

        iconLayoutParams = createIconLayoutParams();

        iconLayoutParams.width = iconView.getIconWidth();
        iconLayoutParams.height = iconView.getIconHeight();

        int locationXFromStorage = IconPositionStore.getX(UserModule.getInstance().getLoginRet().open_id);
        int locationYFromStorage = IconPositionStore.getY(UserModule.getInstance().getLoginRet().open_id);

        if (locationYFromStorage <= 0) {
            locationYFromStorage = ScreenUtil.dp2px(SdkContext.getInstance().getAppContext(), 92f);
        }

        Point startPoint = new Point(locationXFromStorage, locationYFromStorage);
        iconLayoutParams.x = startPoint.x;
        iconLayoutParams.y = startPoint.y;


        YLog.d("YSDK MyWindowManager",
                "init x : " + startPoint.x + " , y : " + startPoint.y + " , locationXFromStorage : "
                        + locationXFromStorage + " , locationYFromStorage : " + locationYFromStorage);
        iconLayoutParams.flags = 552;
        return iconLayoutParams;
    }

    /**
     * An empty URL returns before the icon is built. Otherwise the image is downloaded and decoded
     * on the executor, and it is applied only if decoding gave a bitmap and the icon still exists.
     * Any exception is logged, and the icon keeps its current image.
     */
    private void loadIconImage(final String url) {
        if (TextUtils.isEmpty(url)) {
            YLog.w("YSDK MyWindowManager", "Icon URL is Empty can`t update");
            return;
        }
        initIconView();
        if (!TextUtils.isEmpty(url)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream in = new URL(url).openStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bitmap != null && iconView != null) {
                            iconView.setIconBitmap(bitmap);
                        }
                    } catch (Exception e) {
                        YLog.e("YSDK MyWindowManager", e);
                    }
                }
            });
        }
    }

    /**
     * Only runs on API 16 and above, and only when the manifest does not lock the orientation.
     * Removing the listener before adding it keeps repeated calls from registering it twice.
     */
    private void attachLayoutListener() {
        Activity activity = SdkContext.getInstance().getActivity();
        if (Build.VERSION.SDK_INT >= 16
                && isActivityRotationAllowed(activity)) {
            ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
            observer.removeOnGlobalLayoutListener(layoutListener);
            observer.addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * The flag is cleared and the report sent only when a red point was actually showing, so a
     * second call does nothing.
     */
    private void updateRedPoint() {
        if (!IconConfig.getInstance().hasRedPoint()) {
            return;
        }
        IconConfig.getInstance().setRedPoint(false);
        iconView.setRedPointVisible(false);

        reportIconEvent("icon_red_point");
    }

    /**
     * Attaches the side panel using the params set in showIconWindow. It works out the highlight
     * again on every drag step from whether the icon overlaps the panel.
     */
    private void showFloatPanel(int x, int y) {
        if (sideMenu == null) {
            return;
        }
        setViewAttached(sideMenu, true);
        ensureLayoutParams();
        sideMenu.setHighlighted(sideMenu.isOverlapping(iconView.getView()));
        setViewAttached(extraView, true);
    }


    private void moveIconSilently(int x, int y) {
        moveIconWindow(x, y, false, false);
    }

    /**
     * The login result supplies the open id, access token and platform. The event string is sent
     * as the icon source field.
     */
    private void reportIconEvent(String iconSource) {
        UserLoginRet ret = UserModule.getInstance().getLoginRet();
        IconReportRequest iconAction = new IconReportRequest(ret.open_id, ret.getAccessToken(),
                ePlatform.getEnum(ret.platform), iconSource);
        RequestSender.getInstance().send(iconAction);
    }

    /**
     * Only acts when the size mode is not 0. Both the window params and the view's own params are
     * set to the icon size, so the window and the view stay the same size. Returns whether a
     * resize happened.
     */
    private boolean resizeIcon() {
        if (iconView == null) {
            return false;
        }

        boolean resize = false;
        if (iconView.getSizeMode() != 0) {
            resize = true;
            WindowManager.LayoutParams imageLayoutParams = ensureLayoutParams();

            imageLayoutParams.width = iconView.getIconWidth();
            imageLayoutParams.height = iconView.getIconHeight();

            ViewGroup.LayoutParams actualLayoutParams = iconView.getView().getLayoutParams();
            actualLayoutParams.width = iconView.getIconWidth();
            actualLayoutParams.height = iconView.getIconHeight();

            iconView.getView().setLayoutParams(actualLayoutParams);
            getWindowManager().updateViewLayout(iconView.getView(), imageLayoutParams);
        }
        return resize;
    }

    /**
     * If the dialog may not be shown, the icon is simply GONE. Otherwise the dialog's listener
     * either restores the icon or hides it.
     */
    private void checkFloatPermission() {
        if (!NoCloseDialog.canShow()) {
            if (iconView != null) {
                iconView.getView().setVisibility(View.GONE);
            }
        } else {
            DialogHelper.show(new NoCloseDialog(SdkContext.getInstance().getActivity(), noCloseListener));
        }
    }

    /**
     * The window helper must exist before the icon view, which takes it. ensureLayoutParams must
     * run after iconView is assigned, because it reads the icon size. Every helper gets the same
     * params object.
     */
    private void initIconView() {
        if (initialized) {
            return;
        }

        windowHelper = WindowHelperFactory.create(SdkContext.getInstance(), dragCallback);

        String notchSupportStatus = LocalConfig.getString("YSDK_ICON_NOTCH_SUPPORT_STATUS", "0");
        // "1" turns notch support on and "2" turns it off. Any other value keeps the current
        // setting.
        if ("1".equals(notchSupportStatus)) {
            notchSupported = true;
        } else if ("2".equals(notchSupportStatus)) {
            notchSupported = false;
        }

        windowHelper.setNotchSupported(notchSupported);

        iconView = new IconViewImpl(context, windowHelper, secondarySource, primarySource);
        iconView.getView().setAlpha(0.35f);

        if (iconView instanceof MsgIconView) {
            PositionHolder positionHolder = new PositionHolder(ensureLayoutParams());
            ((MsgIconView) iconView).setPositionHolder(positionHolder);
        }

        iconBinder = new IconDragHelper(windowHelper, ensureLayoutParams(), getWindowManager());

        IconTouchHandler touchListener = new IconTouchHandler(ensureLayoutParams(), getWindowManager(),
                windowHelper);
        iconView.setTouchHandler(touchListener);

        iconView.setIconBinder(iconBinder);
        windowHelper.setIconLayoutParams(ensureLayoutParams());
        initialized = true;
    }

    /**
     * Reads the menu red point before the menu opens, so the report shows the state the user
     * clicked on. It then resizes the icon, hides it with report type 0, shows the menu, clears
     * the icon red point and sends the click report.
     */
    private void onIconClick() {
        if (iconView != null) {
            iconBinder.bind(iconView.getView());
        }

        boolean openIconRed = IconConfig.getInstance().hasMenuRedPoint();

        resizeIcon();
        hideIconWindow(0);

        showFloatWindow();
        updateRedPoint();

        if (iconView != null) {
            Map<String, String> props = new HashMap<String, String>();
            props.put("icon_source", String.valueOf(IconConfig.getInstance().getIconSource()));
            props.put("redpoint_status", openIconRed ? "1" : "0");
            props.putAll(buildStatsMap());

            StatReporter.report("YSDK_Icon_CLICK_ICON",
                    0, "onClick", props, StatAction.Click, "icon");
        }
    }

    /**
     * Only removes the bubble while it is attached to a window.
     */
    private void removeDragLayout() {
        if (dragLayout != null) {
            if ((dragLayout.getParent() != null)) {
                getWindowManager().removeView(dragLayout);
            }
        }
    }

    private void reportIconMove() {
        Map<String, String> props = buildPositionStats();
        props.putAll(buildStatsMap());
        BeaconReporter.report("YSDK_Icon_Move_Icon", 0, "icon move", props,
                System.currentTimeMillis(), true);
    }

    /**
     * Positions are formatted as "{x,y}", for example "{0,276}". The before value comes from
     * lastPosition and the after value from the current params.
     */
    private Map buildPositionStats() {
        Map<String, String> props = new HashMap<String, String>();
        props.put("iconPrePosition", "{" + lastPosition.x + "," + lastPosition.y + "}");
        WindowManager.LayoutParams layoutParams = ensureLayoutParams();
        props.put("iconAftPosition", "{" + layoutParams.x + "," + layoutParams.y + "}");
        props.put("icon_source", String.valueOf(IconConfig.getInstance().getIconSource()));
        return props;
    }


    /**
     * Posted so the bubble has its width when this runs. The pivot goes to the right edge when the
     * icon is in the right half and to the left edge otherwise, at the top, so the scale grows out
     * from the icon's side.
     */
    private void updatePivot() {
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                double x = ensureLayoutParams().x;
                double half = ScreenUtil.getWindowWidth(context) * 0.5;
                RelativeLayout layout = dragLayout;
                if (x > half) {
                    layout.setPivotX(dragLayout.getWidth());
                } else {
                    layout.setPivotX(0);
                }
                dragLayout.setPivotY(0);
            }
        });
    }

    /**
     * In the right half, gravity END counts x from the right edge, and x keeps the new params'
     * default. In the left half, x is 0. For y, edge 2 gives 44 dp, edge 3 gives the display
     * height minus 2 × 44 dp, and any other edge gives the icon's y.
     */
    private WindowManager.LayoutParams buildSnapLayoutParams() {
        WindowManager.LayoutParams layoutParams = ensureLayoutParams();
        WindowManager.LayoutParams menuLayoutParams = buildMenuLayoutParams();
        if (layoutParams.x > ScreenUtil.getWindowWidth(context) * 0.5) {
            menuLayoutParams.gravity = Gravity.END | Gravity.TOP;
        } else {
            menuLayoutParams.x = 0;
        }
        if (iconView.getEdge() == 2) {
            menuLayoutParams.y = ScreenUtil.dp2px(context, 44f);
        } else if (iconView.getEdge() == 3) {
            menuLayoutParams.y = ScreenUtil.getDisplayHeight(context) - (ScreenUtil.dp2px(context, 44f) * 2);
        } else {
            menuLayoutParams.y = layoutParams.y;
        }
        return menuLayoutParams;
    }

    /**
     * Wraps the content's width, 48 dp high, built on the icon's base params.
     */
    private WindowManager.LayoutParams buildMenuLayoutParams() {
        WindowManager.LayoutParams layoutParams = createIconLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ScreenUtil.dp2px(context, 48f);
        return layoutParams;
    }

    /**
     * Only acts when the icon is on screen, the menu is not shown and the source has at least one
     * bubble. The work is posted to the icon view's queue. A bubble that is attached but not shown
     * is removed first, then a new one is made at the icon's x, measured, given a pivot, added or
     * updated, and animated in.
     */
    public void showIconBubble() {
        if (iconView != null && iconView.getView().isShown() && !floatMenu.isShown()) {
            if (iconSource != null && iconSource.getBubbleCount() > 0) {
                iconView.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        WindowManager.LayoutParams params = ensureLayoutParams();
                        YLog.log("Floating getY\uff1a" + params.x + ", getX:" + params.y);
                        if (dragLayout != null && dragLayout.getParent() != null && !dragLayout.isShown()) {
                            getWindowManager().removeView(dragLayout);
                        }
                        dragLayout = new IconBubbleLayout(context, params.x, iconSource, new BubbleListener() {
                            @Override
                            public void onToggle(final boolean shouldHide, final float iconAlpha) {
                                TaskExecutor.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleIconVisibility(shouldHide, iconAlpha);
                                    }
                                });
                            }
                        });
                        dragLayout.measure(View.MeasureSpec.makeMeasureSpec(1073741823, View.MeasureSpec.AT_MOST),
                                View.MeasureSpec.makeMeasureSpec(1073741823, View.MeasureSpec.AT_MOST));
                        updatePivot();
                        WindowManager.LayoutParams bubbleParams = buildSnapLayoutParams();
                        bubbleParams.flags = 8;
                        if (dragLayout.getParent() != null) {
                            getWindowManager().updateViewLayout(dragLayout, bubbleParams);
                        } else {
                            getWindowManager().addView(dragLayout, bubbleParams);
                        }
                        animateFloatMenu(bubbleParams.y, params.x);
                        iconView.setIconSource(iconSource);
                    }
                });
            }
        }
    }

    /**
     * Builds the icon if needed and makes its red point match the config.
     */
    public void notifyStateChange() {
        initIconView();
        if (iconView != null) {
            Log.d(IconConst.LOG_TAG, "Icon notifyStateChange updateViewRed point");
            boolean showRed = IconConfig.getInstance().hasRedPoint();
            iconView.setRedPointVisible(showRed);
        } else {
            Log.d(IconConst.LOG_TAG, "Icon notifyStateChange has no Icon to be show");
        }
    }


    /**
     * The report is sent even when there is no icon. The type codes used in this file are 0 for a
     * click, 1 for a drop on the side panel and 2 for a dialog hide.
     */
    public void hideIconWindow(int type) {
        YLog.d("YSDK MyWindowManager", "hideIconWindow");

        if (iconView != null) {
            iconView.hide();
        }

        Map<String, String> props = new HashMap<String, String>();
        props.put("icon_source", String.valueOf(IconConfig.getInstance().getIconSource()));
        props.put("type", String.valueOf(type));
        StatReporter.report("YSDK_Icon_REMOVE_ICON", 0,
                "removeGameAssistantAsync", props, StatAction.Click, "icon");
    }

    /**
     * Adds or removes the view only when its attach state needs to change, so repeated calls are
     * harmless. Adding uses the view's own layout params, so those must already be set. Failures
     * are logged and not thrown.
     */
    public void setViewAttached(View view, boolean attached) {
        if (view == null) {
            return;
        }
        try {
            if (attached) {
                if (view.getParent() == null) {
                    getWindowManager().addView(view, view.getLayoutParams());
                }
            } else {
                if (view.getParent() != null) {
                    getWindowManager().removeView(view);
                }
            }
        } catch (Exception e) {
            YLog.e("YSDK MyWindowManager", e);
        }
    }

    /**
     * Reads iconLayoutParams directly; it exists once initIconView has built a message icon,
     * because that path calls ensureLayoutParams.
     */
    public void pushMsgItem(MsgItem item) {
        if (iconView instanceof MsgIconView) {
            lastPosition.x = iconLayoutParams.x;
            lastPosition.y = iconLayoutParams.y;
            ((MsgIconView) iconView).showMessage(item);
        }
    }

    /**
     * Type 1 gives source "2", the primary name and is_flashed "0" if the primary is not flashed.
     * Type 2 gives source "3" with no name. Any other type gives source "0" and the secondary
     * name, with is_flashed "0" if the secondary is not flashed. With no icon, the result is name
     * "", is_flashed "1" and source "0".
     */
    public Map buildStatsMap() {
        String iconSource = "";
        String iconAdressType = "0";
        String flashStatus = "1";
        if (iconView != null) {
            if (iconView.getIconType() == 1) {
                iconAdressType = "2";
                if (primarySource != null) {
                    iconSource = primarySource.getName();
                    if (!primarySource.isFlashed()) {
                        flashStatus = "0";
                    } else {
                        iconAdressType = "2";
                    }
                } else {
                    iconAdressType = "2";
                }
            } else if (iconView.getIconType() == 2) {
                iconAdressType = "3";
            } else if (secondarySource != null) {
                iconSource = secondarySource.getName();
                if (!secondarySource.isFlashed()) {
                    iconAdressType = "0";
                    flashStatus = "0";
                }
            }
        }
        Map<String, String> props = new HashMap<String, String>();
        props.put("icon_source_name", iconSource);
        props.put("is_flashed", flashStatus);
        props.put("icon_source", iconAdressType);
        return props;
    }

    /**
     * showIconBubble reads this for the bubble count and passes it to both the bubble and the
     * icon.
     */
    public void setIconSource(IconSource iconSource) {
        this.iconSource = iconSource;
    }

    /**
     * When the config has the float_tab token, every occurrence of that substring is replaced with
     * the current tab's key, and a tab refresh is posted. The comma-split keys then become the
     * menu items, and the whole string is reported.
     */
    public void applyFloatConfig(String keys) {
        if (containsFloatTab(keys)) {
            if (floatMenu != null) {
                String tabKey = "float_tab";
                if (floatMenu.getFloatTab() != null) {
                    tabKey = floatMenu.getFloatTab().getTabKey();
                }
                keys = keys.replace("float_tab", tabKey);

                TaskExecutor.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (floatMenu != null) {
                            floatMenu.refreshTabs();
                        }
                    }
                });
            }
        }

        applyFloatMenuItems(keys.split(","));

        reportIconEvent(keys);

    }

    /**
     * Shares its lock with showIconWindow, so the sources are set before the show starts.
     */
    public synchronized void setSourcesAndShow(String config, FlashSource second, FlashSource primary) {
        this.secondarySource = second;
        this.primarySource = primary;
        showIconWindow(config);
    }

    /**
     * Stored in the static field, so it also applies to a manager built later. initIconView still
     * overrides it when local config says "1" or "2".
     */
    public void setNotchSupported(boolean notchSupported) {
        FloatIconManager.notchSupported = notchSupported;
        if (windowHelper != null) {
            windowHelper.setNotchSupported(notchSupported);
        }
    }

    /**
     * True unless the manifest declares one of the four fixed orientations checked below. Any
     * exception, such as a null activity or a failed lookup, is logged and gives false.
     */
    public boolean isActivityRotationAllowed(Activity activity) {
        try {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            int orientation = activityInfo.screenOrientation;

            if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    && orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    && orientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                    && orientation != ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
                YLog.d("YSDK MyWindowManager", "isActivityRotationAllowed true");
                return true;
            }

            YLog.d("YSDK MyWindowManager", "isActivityRotationAllowed false");
            return false;
        } catch (Exception e) {
            YLog.w("YSDK MyWindowManager", "isActivityRotationAllowed e:" + e);

            return false;
        }
    }

    /**
     * The item is selected before the menu opens, so the menu shows that item.
     */
    public void selectMenuItem(int menuId) {
        floatMenu.selectItem(menuId);
        onIconClick();
    }

    /**
     * Builds the icon first so the helpers exist before the menu is changed.
     */
    public void setMenuRedPoint(boolean showRedPoint) {
        initIconView();
        floatMenu.setRedPoint(showRedPoint);
    }

    /**
     * Each removal sits in a try block because the view may not be attached. The icon, float menu
     * and side panel references are cleared, and the singleton is dropped so the next getInstance
     * starts fresh.
     */
    public void closeAllViews() {
        YLog.d("YSDK MyWindowManager", "closeAllView");
        if (iconView != null) {
            iconView.getView().setVisibility(View.GONE);
            iconView.reset();
            try {
                getWindowManager().removeView(iconView.getView());
            } catch (Exception e) {
            }
            iconView = null;
            initialized = false;
        }
        if (floatMenu != null) {
            floatMenu.setVisibility(View.GONE);
            floatMenu.release();
            try {
                getWindowManager().removeView(floatMenu);
            } catch (Exception e) {
            }
            floatMenu = null;
        }

        if (sideMenu != null) {
            sideMenu.setVisibility(View.GONE);

            try {
                getWindowManager().removeView(sideMenu);
            } catch (Exception e) {
            }
            sideMenu = null;
        }

        instance = null;
    }

    /**
     * Does nothing when there is no menu or it is not on screen.
     */
    public void hideFloatMenuItem(int itemId) {
        if (floatMenu == null || !floatMenu.isShown()) {
            return;
        }
        floatMenu.hideItem(itemId);
    }

    /**
     * Returns -1 when there is no menu; otherwise the menu decides the index.
     */
    public int getFloatMenuItemIndex(String item) {
        if (floatMenu == null) {
            return -1;
        }
        return floatMenu.getItemIndex(item);
    }

    /**
     * A panel window with translucent pixels and top-left gravity, so x and y count from the
     * top-left corner. Cutout short-edge layout is set only for API levels above 28.
     */
    public WindowManager.LayoutParams createIconLayoutParams() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);

        if (Build.VERSION.SDK_INT > 28) {

            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    /**
     * Builds the icon first so the menu's helpers exist before the page loads.
     */
    public com.tencent.ysdk.shell.framework.web.browser.WebPage loadUrlInFloatMenu(String args) {
        YLog.d("YSDK MyWindowManager", "loadUrlInH5Async");
        initIconView();
        return floatMenu.loadUrl(args);
    }

    public JSONObject getFloatMenuInfo() {
        return floatMenu.getMenuInfo();
    }

    /**
     * If the icon exists, it is only reshown and the URL is ignored. In a cloud environment
     * nothing is created. Otherwise the icon is built, config is checked, the side panel params
     * are set, the stored point is snapped to its edge, and the icon window is added or updated
     * before the image, red point and show report follow.
     */
    public synchronized void showIconWindow(String iconUrl) {
        YLog.d("YSDK MyWindowManager", "showIconWindow");
        if (iconView != null) {
            iconView.reshow();
            return;
        }
        if (CloudGameEnv.getInstance().isCloudEnv()) {
            return;
        }
        initIconView();
        if (!IconConfig.getInstance().isIconEnabled()) {
            YLog.d("YSDK MyWindowManager", "icon can't be showed by config ");
            return;
        }
        if (!IconConfig.getInstance().isSandboxAllowed()) {
            YLog.d("YSDK MyWindowManager", "icon can't be showed by sandbox config ");
            return;
        }
        floatMenu.prepare();
        // The side panel sits at the bottom at full width. setViewAttached needs these params
        // before the first drag.
        WindowManager.LayoutParams sideParams = createIconLayoutParams();
        sideParams.gravity = Gravity.BOTTOM;
        sideParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        sideParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sideMenu.setLayoutParams(sideParams);
        sideMenu.layoutReady = true;
        WindowManager.LayoutParams params = ensureLayoutParams();
        // The edge is worked out from the stored point before correctInitLocation uses it to snap
        // the icon.
        int edge = IconEdgeHelper.computeEdge(iconView.getView(), params.x, params.y, windowHelper.getEdgeMargin());
        iconView.setEdge(edge);
        Point point = new Point(params.x, params.y);
        correctInitLocation(point);
        params.x = point.x;
        params.y = point.y;
        iconView.getView().setLayoutParams(params);
        if (iconView.getView().getParent() != null) {
            getWindowManager().updateViewLayout(iconView.getView(), params);
        } else {
            getWindowManager().addView(iconView.getView(), params);
        }
        if (!IconSwitch.isUrlIconDisabled()) {
            loadIconImage(iconUrl);
        }
        boolean showRed = IconConfig.getInstance().hasRedPoint();
        iconView.setRedPointVisible(showRed);
        iconView.getView().setVisibility(View.VISIBLE);
        iconView.onShown();
        Map<String, String> props = new HashMap<String, String>();
        props.put("icon_source", String.valueOf(IconConfig.getInstance().getIconSource()));
        props.put("redpoint_status", showRed ? "1" : "0");
        props.putAll(buildStatsMap());
        StatReporter.report("YSDK_Icon_SHOW_ICON", 0, "showIconWindow", props, StatAction.Show, "icon");
    }

    /**
     * Taken from the current activity on first use and cached, so later calls keep using that
     * activity's window manager.
     */
    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) SdkContext.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * The menu is detached and the rotation listener removed, so no layout change reopens a closed
     * menu.
     */
    public void hideFloatWindow() {
        YLog.d("YSDK MyWindowManager", "hideFloatWindow");
        if (floatMenu != null) {
            setViewAttached(floatMenu, false);
        }
        detachLayoutListener();
    }

    /**
     * True only when the icon exists and is actually on screen.
     */
    public boolean isIconShown() {
        return iconView != null && iconView.getView().isShown();
    }

    public void onPause() {
        YLog.d("YSDK MyWindowManager", "onPause");
    }

    public void onResume() {
        YLog.d("YSDK MyWindowManager", "onResume");
    }

    /**
     * Uses the same condition as attachLayoutListener, so only a listener that could have been
     * added is removed.
     */
    public void detachLayoutListener() {
        Activity activity = SdkContext.getInstance().getActivity();
        if (Build.VERSION.SDK_INT >= 16 && isActivityRotationAllowed(activity)) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Stops with a log message when config or the sandbox forbids the menu. Otherwise the rotation
     * listener is attached 100 ms later, and the current rotation is stored in the menu for
     * layoutListener to compare. The helper places the menu, which is then attached, and a show
     * event is reported with a 32-character trace id.
     */
    public void showFloatWindow() {
        YLog.d("YSDK MyWindowManager", "showFloatWindow");
        String message;
        if (!IconConfig.getInstance().isIconEnabled()) {
            message = "float menu can't be showed by config ";
        } else {
            if (IconConfig.getInstance().isSandboxAllowed()) {
                TaskExecutor.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attachLayoutListener();
                    }
                }, 100);
                initIconView();
                boolean rotationAllowed = isRotationAllowed(SdkContext.getInstance().getActivity());
                floatMenu.setRotationAllowed(rotationAllowed);
                WindowManager.LayoutParams params = createIconLayoutParams();
                Point point = new Point(0, 0);
                windowHelper.computeMenuPosition(floatMenu, point);
                YLog.d("YSDK MyWindowManager", point.toString());
                floatMenu.applyPosition(params, point);
                // Set after applyPosition, so this gravity replaces any the menu set.
                params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                params.flags = 544;
                floatMenu.setLayoutParams(params);
                floatMenu.onShow(rotationAllowed);
                System.currentTimeMillis();
                floatMenu.showing = true;
                setViewAttached(floatMenu, true);
                String traceId = UUID.randomUUID().toString().replace("-", "");
                StatReporter.EventBuilder builder = new StatReporter.EventBuilder();
                builder.setEventName("YSDK_Icon_FLOAT_SHOW");
                builder.setResultCode(0);
                builder.setMethodName("showFloatWindow");
                builder.setEventType(StatEventType.FloatWindow);
                builder.setStatus("1");
                builder.setTraceId(traceId);
                builder.setAction(StatAction.Show);
                builder.setCategory("floatWindow");
                List tabs = IconConfig.getInstance().getTabs();
                if (tabs != null && tabs.size() > 0) {
                    FloatTab tab = (FloatTab) tabs.get(0);
                    // The first tab is used unless the selected index is within the list.
                    if (tabs.size() > floatMenu.getSelectedIndex()) {
                        tab = (FloatTab) tabs.get(floatMenu.getSelectedIndex());
                    }
                    Map<String, String> props = new HashMap<String, String>();
                    props.put("iconName", tab.getIconName());
                    props.put("tab_source", String.valueOf(tab.getTabSource()));
                    builder.setExtras(props);
                }
                StatReporter.reportEvent(builder);
                return;
            }
            message = "float menu can't be showed by sandbox config ";
        }
        YLog.d("YSDK MyWindowManager", message);
    }


}
