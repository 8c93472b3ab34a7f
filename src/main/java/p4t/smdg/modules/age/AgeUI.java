/*
 * Birth-date entry screen built from the m_age layout. Once the view is added to stage it styles
 * the texts and limits the date picker to dates at least 16 years back. Pressing send stores the
 * picked date in the shared UserInfo and, after connection checks, sends gender and birthday to
 * the server. AGE_SAVED is dispatched only when the save callback arrives while the screen is
 * still alive, and every callback checks mIsDead because replies can come after stopAndDestruct.
 */
package p4t.smdg.modules.age;

import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.game.GameAmfHelper;

public class AgeUI extends ObjectUI implements ICanBeDisplayed {

    private Button mBtnSend = null;

    /**
     * Event name that the code opening this screen listens for to learn the age was saved.
     */
    public static final String AGE_SAVED = "AGE_SAVED";

    public AgeUI() {
        super(R.layout.m_age);

        // Views are looked up only after the screen reaches the stage, not in the constructor.
        addEvent(ON_ADDED_TO_STAGE, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if (!mIsDead) onAddedToStage();
            }
        });
    }

    @Override
    public ObjectUI getUI() {
        return this;
    }

    private void onAddedToStage() {
        if (!mIsDead) {
            AnalyticsModule.sendYMStats("\u043e\u043a\u043d\u043e_\u0412\u043e\u0437\u0440\u0430\u0441\u0442");

            ((TextView) mContext.findViewById(R.id.txtWelcome)).setTypeface(SMFonts.get("fonts/otrada.otf"));
            final Calendar tmpCalendar = Calendar.getInstance();
            // Subtracting 16 from the year keeps today's day and month, so the latest selectable
            // birth date is today sixteen years back. setMaxDate then blocks any younger date.
            final int tmpYear = tmpCalendar.get(Calendar.YEAR) - 16;
            final int tmpMonth = tmpCalendar.get(Calendar.MONTH);
            final int tmpDay = tmpCalendar.get(Calendar.DAY_OF_MONTH);
            tmpCalendar.set(tmpYear, tmpMonth, tmpDay);

            final DatePicker tmpDayPicker = (DatePicker) mMainView.findViewById(R.id.datePicker);
            tmpDayPicker.setMaxDate(tmpCalendar.getTimeInMillis());

            mBtnSend = (Button) mContext.findViewById(R.id.btnSend);
            mBtnSend.setTypeface(SMFonts.get("fonts/otrada.otf"));

            mBtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsDead) {
                        final UserInfo tmpUserInfo = UserInfoManager.getInstance().getUserInfo();

                        tmpUserInfo.mBirthDay = tmpDayPicker.getDayOfMonth();
                        // DatePicker months are 0-based, so +1 stores January as 1.
                        tmpUserInfo.mBirthMonth = tmpDayPicker.getMonth() + 1;
                        tmpUserInfo.mBirthYear = tmpDayPicker.getYear();
                        // ageZodiacCalc runs after all three fields are set so it sees the new
                        // date. The updated object is written back through setUserInfo before any
                        // network call starts.
                        tmpUserInfo.ageZodiacCalc();

                        UserInfoManager.getInstance().setUserInfo(tmpUserInfo);

                        NetworkManager.getInstance().checkConnection(new IListener() {
                            @Override
                            public void onCall(Object... args) {
                                // sendDataToServer runs its own checkConnection, so the save
                                // starts only after two connection callbacks.
                                sendDataToServer();
                            }
                        });
                    }
                }
            });
        }
    }

    private void sendDataToServer() {
        if (!mIsDead) {
            NetworkManager.getInstance().checkConnection(new IListener() {
                @Override
                public void onCall(Object... args) {
                    final JSONObject data = new JSONObject();
                    final UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
                    data.put("gender", userInfo.mGender);

                    // Sends the mBdate field, not the day, month and year fields written on click.
                    data.put("birthday", userInfo.mBdate);

                    GameAmfHelper.saveAgeData(data, new IListener() {
                        @Override
                        public void onCall(Object... args) {
                            if (!mIsDead) {
                                dispatchEvent(AGE_SAVED);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;

            if (mBtnSend != null) {
                // Dropping the click listener stops late clicks from writing user data after
                // teardown.
                mBtnSend.setOnClickListener(null);
                mBtnSend = null;
            }

            super.stopAndDestruct();
        }
    }
}
