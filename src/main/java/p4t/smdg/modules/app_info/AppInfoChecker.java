/*
 * Runs the user-profile checks in a fixed order: age first, then city, ending with the
 * APP_INFO_CHECKED event. checkAge shows AgeUI when the stored age is under 16 and moves on to
 * checkCity on AGE_SAVED. checkCity shows CityUI only when the constructor flag asks for it, saves
 * the chosen city over the network, and then dispatches the event. Each listener removes itself
 * after firing, and mIsDead stops pending callbacks once stopAndDestruct has run.
 */
package p4t.smdg.modules.app_info;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.age.AgeUI;
import p4t.smdg.modules.city.CityUI;
import p4t.smdg.modules.game.GameAmfHelper;
import p4t.smdg.modules.preintro.LoadingManager;

/**
 * Класс для проверки данных пользователя.
 */
public class AppInfoChecker extends EventDispatcher {

    /**
     * Проверка завершена
     */
    public static final String APP_INFO_CHECKED = "APP_INFO_CHECKED";

    /**
     * Нужно отобразить окно подтверждения города
     */
    private boolean mNeedConfirmCity = false;

    private AgeUI mAgeUI = null;

    private CityUI mCityUI = null;

    /**
     * The flag is fixed at construction; nothing else in this class sets it to true.
     */
    public AppInfoChecker(final boolean needConfirmCity) {
        mNeedConfirmCity = needConfirmCity;
    }

    public void startCheck() {
        if (!mIsDead) {
            checkAge();
        }
    }

    public void checkAge() {
        if (!mIsDead) {
            final UserInfo tmpUserInfo = UserInfoManager.getInstance().getUserInfo();

            // The threshold matches the sixteen-year limit AgeUI puts on its date picker.
            if (tmpUserInfo.mAge < 16) {
                mAgeUI = new AgeUI();
                mAgeUI.addEvent(AgeUI.AGE_SAVED, new IEventsListener() {
                    @Override
                    public void invoke(Object... obj) {
                        if (!mIsDead) {
                            // Removing the listener before continuing makes the age step fire only
                            // once.
                            mAgeUI.removeEvent(AgeUI.AGE_SAVED, this);

                            checkCity();
                        }
                    }
                });

                UI.changeMainLayout(mAgeUI);

                LoadingManager.hide(null);
            } else {
                checkCity();
            }
        }
    }

    private void checkCity() {
        if (!mIsDead) {
            if (mNeedConfirmCity) {
                mCityUI = new CityUI();
                mCityUI.addEvent("RESULT", new IEventsListener() {
                    @Override
                    public void invoke(Object... obj) {
                        if (!mIsDead) {
                            mCityUI.removeEvent("RESULT", this);

                            // Progress shown under this class key is stopped with the same key
                            // after the save or in stopAndDestruct.
                            UI.showProgress(AppInfoChecker.class);

                            NetworkManager.getInstance().checkConnection(new IListener() {
                                @Override
                                public void onCall(Object... args) {
                                    // obj[0] must be the CityUI.CityObject carried by the RESULT
                                    // event; any other type throws ClassCastException.
                                    GameAmfHelper.saveCity((CityUI.CityObject) obj[0], new IListener() {
                                        @Override
                                        public void onCall(Object... args) {
                                            if (!mIsDead) {
                                                // APP_INFO_CHECKED follows the server callback, not
                                                // the city choice itself.
                                                dispatchEvent(APP_INFO_CHECKED);

                                                UI.stopProgressDialog(AppInfoChecker.class);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });

                mCityUI.addEvent("ERROR", new IEventsListener() {
                    @Override
                    public void invoke(Object... obj) {
                        if (!mIsDead) {
                            mCityUI.removeEvent("ERROR", this);

                            // An ERROR restarts the step, replacing mCityUI with a new instance,
                            // new listeners and a new main layout.
                            checkCity();
                        }
                    }
                });

                UI.changeMainLayout(mCityUI);

                LoadingManager.hide(null);
            } else {
                // Without city confirmation the check can finish synchronously inside startCheck.
                // Listeners for APP_INFO_CHECKED must therefore be attached before startCheck is
                // called.
                dispatchEvent(APP_INFO_CHECKED);
            }
        }
    }

    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            // Setting mIsDead first makes queued callbacks above return without acting.
            mIsDead = true;
            mNeedConfirmCity = false;
            UI.stopProgressDialog(AppInfoChecker.class);

            if (mAgeUI != null) {
                mAgeUI.stopAndDestruct();
                mAgeUI = null;
            }

            if (mCityUI != null) {
                mCityUI.stopAndDestruct();
                mCityUI = null;
            }

            super.stopAndDestruct();
        }
    }
}
