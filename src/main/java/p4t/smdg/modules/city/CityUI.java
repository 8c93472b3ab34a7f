/*
 * Shows a city popup that either confirms the city stored in the user's info or lets the user
 * search for another one, and reports the choice as a RESULT event carrying a CityObject. Typing
 * in the autocomplete field restarts a one-second timer. When it fires, the code checks the
 * connection and then asks the server to search cities by the text before the first comma and the
 * user's country. Each JSON reply rebuilds the shared mCityList that backs the dropdown. Picking a
 * suggestion enables the send button. Every callback checks mIsDead, so nothing runs after
 * stopAndDestruct.
 */
package p4t.smdg.modules.city;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.ui.custom.CustomAutoCompleteTextView;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.SMJsonObject;

public class CityUI extends ObjectUI implements ICanBeDisplayed {

    public static final String RESULT = "RESULT";
    public static final String ERROR = "ERROR";
    /**
     * Dispatched at the end of onAddedToStage, once every view is looked up and wired.
     */
    public static final String UI_ADDED = "FB_UI_ADDED";

    private ViewSwitcher mViewSwitcher = null;
    private RelativeLayout mRLCityYesNo = null;
    private CustomAutoCompleteTextView mAutocomplete = null;
    private TextView mTxtPopupHeader = null;
    private Handler mHandler = null;
    private CityObject mCityObject = null;
    private ImageButton mBtnSend = null;
    private Button mBtnNo = null;
    private Button tmpBtnYes = null;

    /**
     * Backing list for every SimpleAdapter built here; rows are filled and cleared in place and
     * then announced with notifyDataSetChanged, so this list object must stay the same one.
     */
    private List<Map<String, String>> mCityList = new ArrayList<Map<String, String>>();
    /**
     * mFrom and mTo pair up by index: each row's "name" value is shown in R.id.txtCityItem of
     * R.layout.m_city_item.
     */
    private String[] mFrom = {"name"};
    private int[] mTo = {R.id.txtCityItem};

    /**
     * Debounced search, posted by onTextChanged with a 1000 ms delay and cancelled on every
     * further edit, so it runs only after typing pauses for a second.
     */
    private Runnable mInputTimer = new Runnable() {
        @Override
        public void run() {
            if (!mIsDead) {
                // Only the part before the first comma is sent: "Paris, France" is sent as
                // "Paris".
                final String tmpStr = mAutocomplete.getText().toString().trim();
                if (tmpStr.trim().length() > 0) {
                    NetworkManager.getInstance().checkConnection(new IListener() {
                        @Override
                        public void onCall(Object... args) {
                            // mIsDead is checked again because the popup may have been destroyed
                            // while the connection check was pending.
                            if (!mIsDead) {
                                try {
                                    AmfInterface.getInstance().requestToServer("proj.geo.searchCity",
                                            mOnListGot, mOnListErr, tmpStr.split(",")[0],
                                            UserInfoManager.getInstance().getUserInfo().mCountry);
                                }
                                catch (Exception e) {
                                    Out.err(e);
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * The layout is passed to the superclass; views are looked up only after ON_ADDED_TO_STAGE,
     * when onAddedToStage runs.
     */
    public CityUI() {
        super(R.layout.m_city);
        addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if (!mIsDead) {
                    onAddedToStage();
                }
            }
        });
    }

    /**
     * Holds the selected city that is passed with the RESULT event.
     */
    public static class CityObject {
        public String m_ci_id = null;
        public String m_co_id = null;
        public String m_country_city_name = null;
        public String m_re_id = null;
        public String m_lat = null;
        public String m_lon = null;

        public CityObject(String ci_id, String co_id, String city_name,
                          String country_name, String re_id, String lat, String lon) {
            m_ci_id = ci_id;
            m_co_id = co_id;
            // Joins the two names with a comma, so "Paris" and "France" give "Paris,France"; a
            // null part is written as "null" by string concatenation.
            m_country_city_name = city_name + "," + country_name;
            m_re_id = re_id;
            m_lat = lat;
            m_lon = lon;
        }

        public CityObject(Map<String, String> data) {
            parseData(data);
        }

        /**
         * Reads the keys written by mOnListGot; any absent key leaves its field null, and "name"
         * is the localized city name alone.
         */
        private void parseData(Map<String, String> data) {
            m_ci_id = data.get("ci_id");
            m_co_id = data.get("co_id");
            m_country_city_name = data.get("name");
            m_re_id = data.get("re_id");
            m_lat = data.get("lat");
            m_lon = data.get("lon");
        }
    }

    @Override
    public ObjectUI getUI() {
        return this;
    }

    /**
     * The handler must exist before any text watcher callback, because onTextChanged does nothing
     * while mHandler is null. initAutoComplete must run before initListAdapter, which sets its
     * adapter on mAutocomplete.
     */
    private void onAddedToStage() {
        if (!mIsDead) {
            AnalyticsModule.sendYMStats("окно_Город");

            mHandler = new Handler();
            mMainView.setBackgroundColor(Color.parseColor("#D2000000"));

            mViewSwitcher = (ViewSwitcher) mMainView.findViewById(R.id.vsCity);
            mRLCityYesNo = (RelativeLayout) mMainView.findViewById(R.id.rlCityYesNo);

            mTxtPopupHeader = (TextView) mRLCityYesNo.findViewById(R.id.txtPopupHeader);

            // With a stored city name the first view asks the user to confirm it; otherwise the
            // switcher moves straight to the search view.
            String tmpCityName = UserInfoManager.getInstance().getUserInfo().mCity_name;
            if (tmpCityName != null && tmpCityName.trim().length() > 0) {
                mTxtPopupHeader.setText(mContext.getString(R.string.your_city) + " " +
                        tmpCityName + "?");
            }
            else {
                mViewSwitcher.showNext();
            }

            initAutoComplete();
            initListAdapter();

            initButtons();

            dispatchEvent(UI_ADDED);
        }
    }

    private void initAutoComplete() {
        if (!mIsDead) {
            mAutocomplete = (CustomAutoCompleteTextView) mMainView.findViewById(R.id.mAutoCompleteCities);
            mAutocomplete.addTextChangedListener(mTextWatcher);
            // Picking a suggestion is the only step that enables the send button; any later edit
            // disables it again in onTextChanged.
            mAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!mIsDead) {
                        // The adapter row is one of the HashMaps built in mOnListGot; it is copied
                        // before CityObject reads its values.
                        mCityObject = new CityObject(new HashMap((HashMap) parent.getAdapter()
                                .getItem(position)));
                        mBtnSend.setBackgroundResource(R.drawable.btn_green);
                        mBtnSend.setClickable(true);
                        mBtnSend.setEnabled(true);
                    }
                }
            });
        }
    }

    private void initButtons() {
        if (!mIsDead) {
            // "No" rejects the stored city and switches to the search view.
            mBtnNo = (Button) mRLCityYesNo.findViewById(R.id.btnWrongCity);
            mBtnNo.setTypeface(SMFonts.get("fonts/otrada.otf"));
            mBtnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsDead) {
                        mViewSwitcher.showNext();
                    }
                }
            });

            tmpBtnYes = (Button) mMainView.findViewById(R.id.btnThisCity);
            tmpBtnYes.setTypeface(SMFonts.get("fonts/otrada.otf"));
            // "Yes" builds the result from the stored user info and dispatches it without any
            // server request.
            tmpBtnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsDead) {
                        UserInfo tmpUserInfo = UserInfoManager.getInstance().getUserInfo();
                        mCityObject = new CityObject(tmpUserInfo.mCity, tmpUserInfo.mCountry,
                                tmpUserInfo.mCity_name, tmpUserInfo.mCountry_name,
                                tmpUserInfo.mRegion,
                                tmpUserInfo.mLatitude, tmpUserInfo.mLongitude);
                        dispatchEvent(CityUI.RESULT, mCityObject);
                    }
                }
            });

            mBtnSend = (ImageButton) mMainView.findViewById(R.id.btnSend);
            // Send starts disabled, so RESULT cannot be dispatched with a null mCityObject before
            // a suggestion is picked.
            mBtnSend.setClickable(false);
            mBtnSend.setEnabled(false);
            mBtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsDead) {
                        // hide the keyboard
                        ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(mAutocomplete.getApplicationWindowToken(), 0);
                        dispatchEvent(RESULT, mCityObject);
                    }
                }
            });
        }
    }


    /**
     * Attaches an adapter over the still empty mCityList so the field has one before the first
     * reply.
     */
    private void initListAdapter() {
        if (!mIsDead) {
            SimpleAdapter tmpAdapter = new SimpleAdapter(mContext, mCityList,
                    R.layout.m_city_item, mFrom, mTo);
            mAutocomplete.setAdapter(tmpAdapter);
            tmpAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the server reply. It expects args[0] to be a String holding a JSON array and ignores
     * any other shape.
     */
    private IListener mOnListGot = new IListener() {
        @Override
        public void onCall(Object... args) {
            if (!mIsDead) {
                if (args == null || args.length <= 0 || !(args[0] instanceof String)) {
                    return;
                }
                // A fresh adapter over the same list is attached on every reply.
                SimpleAdapter tmpAdapter = new SimpleAdapter(mContext, mCityList,
                        R.layout.m_city_item, mFrom, mTo);
                mAutocomplete.setAdapter(tmpAdapter);
                tmpAdapter.notifyDataSetChanged();
                JSONArray tmpData = JSONArray.fromObject(args[0].toString());
                // An empty array leaves the previous suggestions in place, because clearData runs
                // only when new rows arrive.
                if (tmpData.size() > 0) {
                    clearData();
                    for (int i = 0; i < tmpData.size(); ++i) {
                        JSONObject tmpLocation = tmpData.optJSONObject(i);
                        Map<String, String> tmpDataMap = new HashMap<String, String>();

                        // The typed array is obtained and recycled within each iteration. Its
                        // first entry is the JSON key for the name when the locale is "ru_RU"; its
                        // second entry is used for every other locale.
                        TypedArray tmpCityLangs = mContext.getResources().obtainTypedArray(R.array.city_name_langs);
                        String s = GeneralInfo.getInstance().getLocale().equalsIgnoreCase("ru_RU") ?
                                tmpCityLangs.getString(0) :
                                tmpCityLangs.getString(1);
                        tmpDataMap.put("ci_id", SMJsonObject.optSafeString(tmpLocation, "ci_id"));
                        tmpDataMap.put("co_id", SMJsonObject.optSafeString(tmpLocation, "co_id"));
                        tmpDataMap.put("re_id", SMJsonObject.optSafeString(tmpLocation, "re_id"));
                        tmpDataMap.put("name", SMJsonObject.optSafeString(tmpLocation, s));
                        tmpDataMap.put("lat", SMJsonObject.optSafeString(tmpLocation, "lat"));
                        tmpDataMap.put("lon", SMJsonObject.optSafeString(tmpLocation, "lon"));

                        mCityList.add(tmpDataMap);

                        tmpCityLangs.recycle();
                    }
                    // The change is announced once, after all rows are added.
                    if (mCityList != null && mCityList.size() > 0) {
                        tmpAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * On a failed search it shows an error popup and dispatches ERROR.
     */
    private IErrorListener mOnListErr = new IErrorListener() {
        @Override
        public void onError(Object... args) {
            if (!mIsDead) {
                UI.showPopupByID(R.string.error_of_city_request);
                dispatchEvent(ERROR);
            }
        }
    };

    /**
     * Empties every row map and then the list. CityObject does not keep these maps, because it
     * copies their values when built.
     */
    private void clearData() {
        if (!mIsDead) {
            for (Map<String, String> city : mCityList) {
                city.clear();
            }
            mCityList.clear();
        }
    }

    /**
     * Guards against re-entry: setText inside afterTextChanged fires the watcher again, and this
     * flag stops the nested call.
     */
    private boolean mEditing = false;
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (!mIsDead && !mEditing) {
                mEditing = true;
                String tmpText = mAutocomplete.getText().toString().trim();
                int tmpLen = tmpText.length();
                // A trailing comma triggers removal of every comma, not only the last one: "Paris,
                // Fr," becomes "Paris Fr". That setText also restarts the search timer through
                // onTextChanged.
                if (tmpLen > 0 && tmpText.substring(tmpLen - 1, tmpLen).equalsIgnoreCase(",")) {
                    mAutocomplete.setText(tmpText.replace(",", ""));
                }
                mEditing = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each edit disables send and cancels any pending search. A new search is scheduled
            // only when the trimmed text is non-empty, so clearing the field cancels without
            // retrying.
            if (!mIsDead) {
                if (mHandler != null) {
                    mBtnSend.setBackgroundResource(R.drawable.btn_no_grey);
                    mBtnSend.setClickable(false);
                    mBtnSend.setEnabled(false);
                    mHandler.removeCallbacks(mInputTimer);
                    if (mAutocomplete.getText().toString().trim().length() > 0) {
                        mHandler.postDelayed(mInputTimer, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;

            mFrom = null;
            if (mAutocomplete != null) {
                mAutocomplete.setOnItemClickListener(null);
                mAutocomplete = null;
            }
            if (mBtnSend != null) {
                mBtnSend.setOnClickListener(null);
                mBtnSend = null;
            }

            if (mCityList != null) {
                mCityList.clear();
                mCityList = null;
            }
            mEditing = false;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            mOnListErr = null;
            mOnListGot = null;
            mRLCityYesNo = null;
            mTextWatcher = null;
            mTxtPopupHeader = null;
            mViewSwitcher = null;

            mInputTimer = null;

            mTo = null;

            if (mBtnNo != null) {
                mBtnNo.setOnClickListener(null);
                mBtnNo = null;
            }
            if (tmpBtnYes != null) {
                tmpBtnYes.setOnClickListener(null);
                tmpBtnYes = null;
            }

            super.stopAndDestruct();
        }
    }
}
