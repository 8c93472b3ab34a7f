/*
 * Hands queued callers batches of user profiles, filling a shared buffer from a server search.
 * getSomeUsers queues a count and callback, and getSomeUsersPrivate serves the head of the queue
 * once the buffer holds enough users. When the buffer is short, loadInfoToBuffer sends one search
 * with gender, location, age and registration-date bounds. The reply's ids are loaded as profiles,
 * filtered in checkInfo, their avatars fetched, and then sorted into the buffer before
 * getSomeUsersPrivate runs again. Empty or repeated replies widen the search through
 * doSofterSearch, and the registration-date range of shown users is kept in memory and in local
 * storage under keys chosen by the static filter flags.
 */
package p4t.smdg.core.framework.userinfo;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.ui.managers.BitmapManager;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.droid.utils.SerializeHelper;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.LocalDataManager;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.utils.ArgsUtil;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;

public class UsersDataManager implements IDestructible {
	public static final String USERS_SHOWN_DATA_FILE = "likeOrNot";
	private static final String DATA_VAR_NAME = "likeOrNotv";
	/**
	 * Buffer size kept ready when no request is queued, so the next request can often be served at
	 * once.
	 */
	private static final int MIN_USERS_COUNT = 3;
	/**
	 * Width of the age window sent with each search, in the same units as UserInfo.mAge.
	 */
	private final static int AGE_INTERVAL = 10;
	private final static String COUNTRY = "country";
	private final static String CITY = "city";
	private final static String AGE_FROM = "age_from";
	private final static String AGE_TO = "age_to";
	/**
	 * Marks an avatar whose load failed; it no longer holds up completion in onAvaLoaded, but its
	 * user is not buffered.
	 */
	private final static String AVA_CHECK_ERROR = "error";
	/**
	 * Marks an avatar still loading; onAvaLoaded reports completion only when no entry holds this
	 * value.
	 */
	private final static String AVA_CHECK_WAIT = "wait";
	
	/**
	 * Counts consecutive replies with no registration dates or the same ids as before; above 10,
	 * checkInfo switches to a softer search.
	 */
	private static int numOfFails = 0;
	/**
	 * Static filter flags choose the storage key in getLocalString and whether the city filter is
	 * sent; doSofterSearch and clean reset them.
	 */
	private static boolean needAge = true;
	private static boolean needCity = true;
	/**
	 * In-memory registration-date range of seen users, which doSearch sends as
	 * update_low/update_high; null means the next read seeds it from storage.
	 */
	private static MinMaxDate minMaxDate = null;
    private static UsersDataManager instance = null;
    /**
     * Handles a search reply passed with its count by doSearch's wrapper: collects the user_id
     * values from "data", loads their profiles and hands them to checkInfo. Every empty, missing
     * or failed step ends in doSofterSearch with the same count, so the search keeps going until
     * users are found.
     */
    private final IListener mOnSearchComplete = new IListener() {
		@Override
		public void onCall(Object... args) {
			if(!mIsDead) {
				if(ArgsUtil.compareLenAndNotNull(args, 2)) {
					final int tmpCnt = Integer.parseInt(args[1].toString());
					// A reply that is the text "null" counts as no result.
					if((args[0].toString() != null) && (!args[0].toString().equalsIgnoreCase("null"))) {
						final JSONObject resultObj = JSONObject.fromObject(args[0].toString());
				    	if(resultObj.has("data")) {
				    		final JSONArray tmpSearchArr = resultObj.optJSONArray("data");
				    		if((tmpSearchArr != null) && (tmpSearchArr.size() > 0)) {
				    			final List<String> tmpUsersToLoad = new ArrayList<String>();
				    			for(int i = 0; i < tmpSearchArr.size(); i++) {
				    				JSONObject tmpSearchObject = tmpSearchArr.optJSONObject(i);
				    				if(tmpSearchObject != null) {
				    					String tmpUserId = SMJsonObject.optSafeString(tmpSearchObject, "user_id");
				    					if(Strings.notNullOrZeroLen(tmpUserId)) {
				    						tmpUsersToLoad.add(tmpUserId);
				    					}
				    				}
				    			}
				    			ITypedListener<List<UserInfo>> tmpOnProfiles = new ITypedListener<List<UserInfo>>() {
				    				@Override
				    				public void onCall(List<UserInfo> usersArray) {
				    					if(!mIsDead) {
					    					if((usersArray != null) && (usersArray.size() > 0)) {
					    						IListener tmpOnChecked = new IListener() {
													@Override
													public void onCall(Object... args) {
														if(!mIsDead) {
															getSomeUsersPrivate();
														}
													}
					    						};
					    						IListener tmpOnNoInfo = new IListener() {
													@Override
													public void onCall(Object... args) {
														if(!mIsDead) {
															// Reached when more than 10 replies in a row gave
															// nothing new.
															doSofterSearch(mOnSearchComplete, tmpCnt);
														}
													}
					    						};
					    						checkInfo(tmpCnt, usersArray, tmpOnChecked, tmpOnNoInfo);
					    					} else {
					    						doSofterSearch(mOnSearchComplete, tmpCnt);
					    					}
				    					}
				    				}
				    			};
				    			IErrorListener tmpOnErr = new IErrorListener() {
				    				@Override
				    				public void onError(Object... args) {
				    					if(!mIsDead) {
				    						doSofterSearch(mOnSearchComplete, tmpCnt);
				    					}
				    				}
				    			};
				    			UserInfoManager.getInstance().loadUsersInfoOurServers(tmpUsersToLoad, tmpOnProfiles, tmpOnErr, resultObj, false);
				    		} else {
				    			doSofterSearch(mOnSearchComplete, tmpCnt);
				    		}
				    	} else {
				    		doSofterSearch(mOnSearchComplete, tmpCnt);
				    	}
					} else {
						doSofterSearch(mOnSearchComplete, tmpCnt);
					}
				}
			}
		}
	};
    /**
     * Created on the first call; clean clears it so the next call builds a new instance.
     */
    public static UsersDataManager getInstance() {
    	if(instance == null) {
    		instance = new UsersDataManager();
    	}
    	return instance;
    }
	/**
	 * Hash of the id list in the previous reply, compared in checkInfo to detect a repeated reply.
	 */
	private int lastIdsHash = 0;
    /**
     * Every id examined this session, valid or not, so checkInfo looks at each user only once.
     */
    private List<String> ids_dict = null;
    /**
     * Buffer of users ready to hand out, kept in the order sortInfo produces.
     */
    private List<UserInfo> mUserInfo_ar = null;
	/**
	 * Queue of pending requests; only the head is served, in arrival order.
	 */
	private List<HandlerKeeper> mHandlers_ar = null;
	/**
	 * Ids already handed out; checkInfo skips them until doSofterSearch or clean resets the map.
	 */
	private Map<String, Boolean> lastDayIds_dict = null;
	/**
	 * Set while a search and its avatar loads are in progress, so loadInfoToBuffer starts at most
	 * one search at a time.
	 */
	private boolean loading = false;
	private boolean mIsDead = false;
	
	/**
	 * Queues the request, and starts processing only when it is the sole entry; otherwise
	 * getSomeUsersPrivate reaches it after serving the ones ahead.
	 */
	public void getSomeUsers(final int cnt, final IListener completeHandler) {
		if(!mIsDead) {
			if(mHandlers_ar == null) {
				mHandlers_ar = Collections.synchronizedList(new ArrayList<HandlerKeeper>());
			}
			if(ids_dict == null) {
				ids_dict = Collections.synchronizedList(new ArrayList<String>());
			}
			mHandlers_ar.add(new HandlerKeeper(cnt, completeHandler));
			if(mHandlers_ar.size() == 1) {
				getSomeUsersPrivate();
			}
		}
	}
	/**
	 * Serves the head request when the buffer holds at least its count, then serves the rest of
	 * the queue, then refills. For example, with 5 buffered users and a head request of 3, the
	 * first 3 are handed out, 2 stay, and with the queue empty loadInfoToBuffer(3) tops the buffer
	 * back up.
	 */
	private void getSomeUsersPrivate() {
		if(!mIsDead) {
			if(mUserInfo_ar == null) {
				mUserInfo_ar = new ArrayList<UserInfo>();
			}
			if(mHandlers_ar.size() > 0) {
				final HandlerKeeper tmpHandlerKeeper = mHandlers_ar.get(0);
				final int tmpCnt = tmpHandlerKeeper.cnt;
				final IListener tmpHandler = tmpHandlerKeeper.handler;
				if(mUserInfo_ar.size() >= tmpCnt) {
					// The request is dequeued before its callback runs, so a callback that queues
					// a new request does not see itself at the head.
					mHandlers_ar.remove(0);
					if(tmpHandler != null) {
						// The first cnt users are copied before they leave the buffer. A count of
						// 0 dequeues the request without calling its callback, because the size
						// check below fails.
						List<UserInfo> tmpUsersToShow = new CopyOnWriteArrayList<UserInfo>(mUserInfo_ar.subList(0, tmpCnt));
						if((!mUserInfo_ar.isEmpty()) && (!tmpUsersToShow.isEmpty())) {
							ListIterator<UserInfo> tmpIteratorUserInfo = mUserInfo_ar.listIterator();
							while (tmpIteratorUserInfo.hasNext()) {
								UserInfo tmpUserInfo = tmpIteratorUserInfo.next();
								if (tmpUsersToShow.contains(tmpUserInfo)) {
									tmpIteratorUserInfo.remove();
								}
							}
						}
						if(tmpUsersToShow.size() > 0) {
							for (ListIterator<UserInfo> tmpIterator = tmpUsersToShow.listIterator(); tmpIterator.hasNext();) {
								UserInfo tmpUserInfo = tmpIterator.next();
								// Writing the range to storage here records which registration
								// dates have been shown, and sortInfo later uses that range to
								// order new users.
								setMinMaxDate(tmpUserInfo, true);
								addShownLastDay(tmpUserInfo.mUserID);
							}
							tmpHandler.onCall(tmpUsersToShow);
						}
					}
					if(mHandlers_ar.size() > 0) {
						getSomeUsersPrivate();
					}
					tmpHandlerKeeper.stopAndDestruct();
				}
			}
			// Runs even after a request was served, so the buffer is refilled for the next request
			// or up to MIN_USERS_COUNT.
			if(mHandlers_ar.size() > 0) {
				if(mUserInfo_ar.size() < mHandlers_ar.get(0).cnt) {
					loadInfoToBuffer(mHandlers_ar.get(0).cnt);
				}
			} else {
				if(mUserInfo_ar.size() < MIN_USERS_COUNT) {
					loadInfoToBuffer(MIN_USERS_COUNT);
				}
			}
		}
	}
	private void loadInfoToBuffer(final int cnt) {
		if(!mIsDead) {
			// A call during a search is ignored; the running search ends by calling
			// getSomeUsersPrivate, which checks again.
			if(!loading) {
				loading = true;
				doSearch(mOnSearchComplete, cnt);
			}
		}
	}
	/**
	 * Builds the filter from the own profile and sends it with the date range, giving
	 * showUsersFunction the reply and cnt. Any exception while building it, such as a non-numeric
	 * country or city, is logged and no request is sent, so loading stays set.
	 */
	private void doSearch(final IListener showUsersFunction, final int cnt) {
		if(!mIsDead) {
	    	try {
	    		final UserInfo tmpMyInfo = UserInfoManager.getInstance().getUserInfo();
				// Searches for the other gender: own gender 1 gives 2, any other value gives 1.
				final int tmpGender = tmpMyInfo.mGender == 1 ? 2 : 1;
				final int tmpCountry = ((tmpMyInfo.mCountry != null) && (tmpMyInfo.mCountry.length() > 0)) ? Integer.parseInt(tmpMyInfo.mCountry) : 0;
				// Once needCity is off, the city becomes -1 and is left out of the filter by the
				// check below.
				final int tmpCity = needCity ? (((tmpMyInfo.mCity != null) && (tmpMyInfo.mCity.length() > 0)) ? Integer.parseInt(tmpMyInfo.mCity) : 0) : (-1);
				int tmpFrom = 0;
				int tmpTo = 0;
				// Gender 1 searches from its own age upward, and others search the span below,
				// bounded below at 16. Age 30 gives 30–40 for gender 1 and 20–30 otherwise, age 20
				// with gender 2 gives 16–26, and an age under 16 sends 0 for both bounds.
				if(tmpMyInfo.mAge >= 16) {
					if(tmpMyInfo.mGender == 1) {
						tmpFrom = tmpMyInfo.mAge;
					} else {
						tmpFrom = (tmpMyInfo.mAge - AGE_INTERVAL >= 16) ? (tmpMyInfo.mAge - AGE_INTERVAL) : 16;
					}
					tmpTo = tmpFrom + AGE_INTERVAL;
				}
				final JSONObject tmpSearchObj = new JSONObject();
				tmpSearchObj.put("lf_gender", tmpGender);
				if(tmpCountry > 0) {
					tmpSearchObj.put(COUNTRY, tmpCountry);
				}
				if(tmpCity > 0) {
					tmpSearchObj.put(CITY, tmpCity);
				}
				if(tmpFrom >= 0) {
					tmpSearchObj.put(AGE_FROM, tmpFrom);
				}
				if(tmpTo >= 0) {
					tmpSearchObj.put(AGE_TO, tmpTo);
				}
				
				final IListener tmpShowUsersFunc = new IListener() {
					@Override
					public void onCall(Object... args) {
						if(!mIsDead) {
							// Adds cnt so mOnSearchComplete receives both of the values it parses.
							showUsersFunction.onCall(args[0], cnt);
						}
					}
				};
				// Reads the in-memory range when set, otherwise the stored one for the current
				// filter flags.
				getMinMaxDate(new ITypedListener<MinMaxDate>() {
					@Override
					public void onCall(final MinMaxDate tmpMinMax) {
				    	if(!mIsDead) {
							if(tmpMinMax.min != -1) {
								tmpSearchObj.put("update_low", tmpMinMax.min);
							}
							if(tmpMinMax.max != -1) {
								tmpSearchObj.put("update_high", tmpMinMax.max);
							}
							final IErrorListener tmpOnError = new IErrorListener() {
								// Refers to this error listener, so the retry offered by the alert
								// reuses it and a further failure shows the alert again.
								final IErrorListener tmpErrSelf = this;
								@Override
								public void onError(Object... args) {
									if(!mIsDead) {
										UI.showSystemAlert(UI.getLangString(R.string.no_connection_with_server), UI.getLangString(R.string.try_again), 
										new IListener() {
											@Override
				                			public void onCall(Object... args) {
												if(!mIsDead) {
													sendRequest(tmpErrSelf);
												}
				                			}
										});
									}
								}
							};
							sendRequest(tmpOnError);
				    	}
					}
					private void sendRequest(final IErrorListener tmpOnError) {
						if(!mIsDead) {
							AmfInterface.getInstance().requestToServer("proj.sm.getFaceMeterUsers", true, tmpShowUsersFunc, tmpOnError, tmpSearchObj, GeneralInfo.getInstance().getLocale());
						}
					}
				});
			} catch (Exception e) {
				Out.err(e);
			}
	    }
	}
	/**
	 * First drops the city filter and clears the in-memory range, because the storage key changes
	 * with needCity. If the city filter is already off, it clears both stored ranges, restores the
	 * filters and forgets shown ids, so earlier users can come back. The loading flag stays set
	 * throughout.
	 */
	private void doSofterSearch(IListener showUsersFunction, final int cnt) {
		if(!mIsDead) {
			if(needCity) {
				needCity = false;
				minMaxDate = null;
				doSearch(showUsersFunction, cnt);
			} else {
				LocalDataManager.writeString(DATA_VAR_NAME + "tt", "", USERS_SHOWN_DATA_FILE);
				LocalDataManager.writeString(DATA_VAR_NAME + "ft", "", USERS_SHOWN_DATA_FILE);

				needAge = true;
				needCity = true;
				minMaxDate = null;
				lastDayIds_dict = new ConcurrentHashMap<String, Boolean>();
				doSearch(showUsersFunction, cnt);
			}
		}
	}
    /**
     * Keeps users with a registration date that are neither shown nor seen before and that have a
     * name, usable photos, age and gender. It then loads their avatars, or, if none qualify,
     * reports back right away so another search can start.
     */
    private void checkInfo(final int cnt, final List<UserInfo> profiles, final IListener completeHandler, final IListener noInfoHandler) {
    	if(!mIsDead) {
			try {
				final List<UserInfo> tmpValidInfo_ar = new ArrayList<UserInfo>();
				boolean tmpOnceMinMaxSet = false;
				List<String> tmpIds_ar = new ArrayList<String>(profiles.size());
				for (Iterator<UserInfo> profilesIterator = profiles.iterator(); profilesIterator.hasNext();) {
					final UserInfo tmpInfo = profilesIterator.next();
					tmpIds_ar.add(tmpInfo.mUserID);
					if(tmpInfo.mRegDate > 0) {
						// Widens only the in-memory range, which moves the next search's update
						// bounds; nothing is stored here.
						setMinMaxDate(tmpInfo, false);
						tmpOnceMinMaxSet = true;
						numOfFails = 0;
						if(!isLastDayId(tmpInfo.mUserID)) {
							if(ids_dict.indexOf(tmpInfo.mUserID) == -1) {
								ids_dict.add(tmpInfo.mUserID);
								// A medium photo URL containing "nophoto" counts as no photo.
								if((tmpInfo.mUserName != null) && (tmpInfo.mPhoto_url_medium != null) && (tmpInfo.mPhoto_url_medium.trim().length() > 0) && (tmpInfo.mPhoto_url_medium.indexOf("nophoto") == -1) && (tmpInfo.mPhoto_url_big != null) && (tmpInfo.mPhoto_url_big.trim().length() > 0) && (tmpInfo.mAge > 0) && (tmpInfo.mGender > 0)) {
									tmpValidInfo_ar.add(tmpInfo);
								}
							}
						}
					}
				}
				int tmpNewLastHash = tmpIds_ar.hashCode();
				// A reply with no usable dates, or with the same ids as the last one, lowers the
				// in-memory minimum by 86400 (24*60*60) so the next search reaches older
				// registrations.
				if((!tmpOnceMinMaxSet) || (tmpNewLastHash == lastIdsHash)) {
					if(minMaxDate != null) {
						minMaxDate.min -= 1 * 24 * 60 * 60;
					}
					numOfFails++;
				}
				lastIdsHash = tmpNewLastHash;
				if(tmpValidInfo_ar.size() > 0) {
					final Map<String, String> tmpAvaDict = new ConcurrentHashMap<String, String>();
					for (Iterator<UserInfo> tmpValidInfoIterator = tmpValidInfo_ar.iterator(); tmpValidInfoIterator.hasNext();) {
						final UserInfo tmpInfo = tmpValidInfoIterator.next();
						tmpAvaDict.put(tmpInfo.mUserID, AVA_CHECK_WAIT);
						if(tmpInfo.mPhoto_url_medium == null) {
							onAvaLoaded(tmpInfo, cnt, tmpAvaDict, completeHandler, AVA_LOAD_STATUS.FAIL);
						} else {
							NextPhotoManager.getInstance().getBitmap(this.hashCode(), tmpInfo.mPhoto_url_medium, UI.CardAvaSize.get(), UI.CardAvaSize.get(), false, new ITypedListener<Bitmap>() {
								@Override
								public void onCall(Bitmap bitmap) {
									if(mIsDead) {
										BitmapManager.recycle(bitmap);
									} else {
										onAvaLoaded(tmpInfo, cnt, tmpAvaDict, completeHandler, AVA_LOAD_STATUS.SUCCESS);
									}
								}
							}, new IErrorListener() {
								@Override
								public void onError(Object... args) {
									if(!mIsDead) {
										onAvaLoaded(tmpInfo, cnt, tmpAvaDict, completeHandler, AVA_LOAD_STATUS.FAIL);
									}
								}
							});
						}
					}
		    	} else {
	        		loading = false;
	        		if(numOfFails > 10) {
	        			numOfFails = 0;
	        			// After more than 10 such replies in a row the counter resets and the
	        			// caller softens the search; otherwise it searches again through
	        			// getSomeUsersPrivate.
	        			noInfoHandler.onCall();
	        		} else {
	        			completeHandler.onCall();
	        		}
		    	}
			} catch (Exception e1) {
				Out.err(e1);
			}
    	}
	}
    private enum AVA_LOAD_STATUS {SUCCESS, FAIL};
    /**
     * Records one avatar result. On success the user goes to the front of the buffer and the
     * buffer is re-sorted; completion is reported once no avatar of this batch is still waiting.
     * completeHandler may run once after the sort, when the count is reached, and again when all
     * avatars finish; getSomeUsersPrivate rechecks the queue and buffer sizes each time.
     */
    private void onAvaLoaded(final UserInfo info, final int cnt, final Map<String, String> avaDict, final IListener completeHandler, final AVA_LOAD_STATUS loadStatus) {
    	if(!mIsDead) {
			final IListener tmpListener = new IListener() {
				@Override
				public void onCall(Object... args) {
					if(!mIsDead) {
						boolean tmpAllComplete = true;
						Set<Map.Entry<String, String>> set = avaDict.entrySet();
						for (Map.Entry<String, String> entry: set) {
							if(entry.getValue().equalsIgnoreCase(AVA_CHECK_WAIT)) {
								tmpAllComplete = false;
								break;
							}
						}
						if(tmpAllComplete) {
							loading = false;
							completeHandler.onCall();
						}
					}
				}
			};
			if(loadStatus == AVA_LOAD_STATUS.SUCCESS) {
				ListIterator<UserInfo> listIterator = mUserInfo_ar.listIterator();
				listIterator.add(info);
				// Removing the entry, rather than marking it, also means it no longer counts as
				// waiting.
				for (Iterator<Map.Entry<String, String>> avaIterator = avaDict.entrySet().iterator(); avaIterator.hasNext();) {
					final Map.Entry<String, String> obj = avaIterator.next();
					if(obj.getKey().equalsIgnoreCase(info.mUserID)) {
						avaIterator.remove();
					}
				}
				sortInfo(mUserInfo_ar, new ITypedListener<List<UserInfo>>() {
					@Override
					public void onCall(List<UserInfo> object) {
						if(!mIsDead) {
							// A sort started before an earlier one ended was handed the list that one emptied;
							// the users buffered since are kept.
							object.addAll(mUserInfo_ar);
							mUserInfo_ar = object;
							if(mUserInfo_ar.size() >= cnt) {
								completeHandler.onCall();
							}
							tmpListener.onCall();	
						}
					}
				});
			} else {
				avaDict.put(info.mUserID, AVA_CHECK_ERROR);
				tmpListener.onCall();
			}
    	}
	}
    /**
     * Orders users by the stored shown range (min, max). Without a stored range the order is
     * newest first. Otherwise users at or after max come oldest first, followed by users at or
     * before min, newest first, and users strictly between are dropped. With a range of 100–200,
     * dates 250, 210, 150, 90 and 50 become 210, 250, 90, 50. The input list is always cleared.
     */
    private void sortInfo(final List<UserInfo> profiles, final ITypedListener<List<UserInfo>> listener) {
    	if(!mIsDead) {
    		if(listener != null) {
		    	getMinMaxDate(true, new ITypedListener<MinMaxDate>() {
					@Override
					public void onCall(final MinMaxDate object) {
						if(!mIsDead) {
							if((object.min == -1) && (object.max == -1)) {
						    	final List<UserInfo> tmpResultArray = new ArrayList<UserInfo>();
		    		         	Comparator<UserInfo> c = new Comparator<UserInfo>() {
		    					    @Override
		    					    public int compare(UserInfo lhs, UserInfo rhs) {
		    					    	if(!mIsDead) {
		    							    if(lhs.mRegDate > rhs.mRegDate) {
		    							    	return -1;
		    							    } else if(lhs.mRegDate == rhs.mRegDate) {
		    							    	return 0;
		    							    } else {
		    							    	return 1;
		    							    }
		    					    	} else {
		    					    		return 0;
		    					    	}
		    					    }
		    					};
		    			        Collections.sort(profiles, c);
		    			        tmpResultArray.addAll(profiles);
		    			        profiles.clear();
		    			        listener.onCall(tmpResultArray);
					    	} else {
					    		final List<UserInfo> tmpProfilesPart1 = new ArrayList<UserInfo>();
					    		final List<UserInfo> tmpProfilesPart2 = new ArrayList<UserInfo>();
					    		for (UserInfo tmpProfile : profiles) {
					    			if(tmpProfile.mRegDate >= object.max) {
					    				tmpProfilesPart1.add(tmpProfile);
					    			}
					    			if(tmpProfile.mRegDate <= object.min) {
					    				tmpProfilesPart2.add(tmpProfile);
					    			}
					    		}

					    		if(tmpProfilesPart1.size() > 1) {
					    			Collections.sort(tmpProfilesPart1, new Comparator<UserInfo>() {
					    				@Override
					    				public int compare(UserInfo lhs, UserInfo rhs) {
					    					if(!mIsDead) {
											    if(lhs.mRegDate < rhs.mRegDate) {
											    	return -1;
											    } else if(lhs.mRegDate == rhs.mRegDate) {
											    	return 0;
											    } else {
											    	return 1;
											    }
					    					} else {
					    						return 0;
					    					}
										}
									});
				    			}
					    		if(tmpProfilesPart2.size() > 0) {
					    			if(tmpProfilesPart2.size() > 1) {
					    				Collections.sort(tmpProfilesPart2, new Comparator<UserInfo>() {
		    								@Override
		    								public int compare(UserInfo lhs, UserInfo rhs) {
		    									if(!mIsDead) {
													    if(lhs.mRegDate > rhs.mRegDate) {
													    	return -1;
													    } else if(lhs.mRegDate == rhs.mRegDate) {
													    	return 0;
													    } else {
													    	return 1;
													    }
		    									} else {
		    										return 0;
		    									}
											}
										});
					    			}
					    			tmpProfilesPart1.addAll(tmpProfilesPart2);
					    			tmpProfilesPart2.clear();
					    		}
					    		profiles.clear();
				    			listener.onCall(tmpProfilesPart1);
					    	}
						}
					}
		    	});
    		}
    	}
    }
    /**
     * Creates the map on first use, so an id is not counted as shown before anything was marked.
     */
    private boolean isLastDayId(final String id) {
    	if(!mIsDead) {
	    	if(lastDayIds_dict != null) {
	    		return lastDayIds_dict.get(id) != null;
	    	} else {
	    		lastDayIds_dict = new ConcurrentHashMap<String, Boolean>();
	    		return false;
	    	}
    	} else {
    		return false;
    	}
    }
    private String getLocalString() {
    	// One storage key per filter combination, for example needCity and needAge both on give
    	// DATA_VAR_NAME+"tt", which keeps each filter's range apart.
    	return DATA_VAR_NAME + (needCity ? "t" : "f") + (needAge ? "t" : "f");
    }
    /**
     * Widens the range to include the user's registration date; -1 means unset, so the first date
     * sets both ends. With a range of 100–200, a date of 250 gives 100–250. needWrite stores the
     * result under the current key, and without it only the in-memory range is replaced.
     */
    private void setMinMaxDate(final UserInfo tmpUserInfo, final boolean needWrite) {
    	if(!mIsDead) {
		    getMinMaxDate(needWrite, new ITypedListener<MinMaxDate>() {
				@Override
				public void onCall(final MinMaxDate tmpMinMaxDate) {
					try {
						if(!mIsDead) {
				    		if(tmpUserInfo.mRegDate > 0) {
				    			long tmpRegDate = tmpUserInfo.mRegDate;
					    		if((tmpRegDate < tmpMinMaxDate.min) || (tmpMinMaxDate.min == -1)) {
		        	        		tmpMinMaxDate.min = tmpUserInfo.mRegDate;
					    		}
					    		if((tmpRegDate > tmpMinMaxDate.max) || (tmpMinMaxDate.max == -1)) {
			        		        tmpMinMaxDate.max  = tmpUserInfo.mRegDate;
					    		}
					    		if(needWrite) {
					    			LocalDataManager.writeString(getLocalString() ,SerializeHelper.toString(tmpMinMaxDate), USERS_SHOWN_DATA_FILE);
					    		} else {
					    			minMaxDate = tmpMinMaxDate;
					    		}
				    		}
						}
					} catch (Exception e) {
						Out.err(e);
					}
				}
			});
    	}
    }
    private void getMinMaxDate(final ITypedListener<MinMaxDate> listener) {
    	if(!mIsDead) {
    		getMinMaxDate(false, listener);
    	}
    }
    /**
     * Storage is read on every call, even when the in-memory range is used. A missing or
     * unreadable value gives -1 for both ends.
     */
    private void getMinMaxDate(final boolean fromLocale, final ITypedListener<MinMaxDate> listener) {
    	if(!mIsDead) {
			if(listener != null) {
				LocalDataManager.readString(USERS_SHOWN_DATA_FILE, getLocalString(), new ITypedListener<String>() {
					@Override
					public void onCall(final String object) {
						if(!mIsDead) {
							long tmpMin = -1;
							long tmpMax = -1;
							try {
								// если fromLocale, берётся значение из хранилища, иначе значение из переменной, если она задана;
								// пустая переменная заполняется прочитанным значением
								MinMaxDate	tmpMinMaxObj = (!fromLocale && (minMaxDate != null)) ? minMaxDate : (MinMaxDate)SerializeHelper.fromString(object);
								if(tmpMinMaxObj != null) {
									tmpMin = tmpMinMaxObj.min;
									tmpMax = tmpMinMaxObj.max;
								}
								if(minMaxDate == null) {
									minMaxDate = new MinMaxDate(tmpMin, tmpMax);
								}
							} catch (Exception e) {
								Out.err(e);
							}
							// A new object is passed, so callers can change it without touching
							// minMaxDate until they assign it.
							listener.onCall(new MinMaxDate(tmpMin, tmpMax));
						}
					}
				});
			}
    	}
		
    }
    private void addShownLastDay(final String id) {
    	if(!mIsDead) {
	    	if(lastDayIds_dict == null) {
	    		lastDayIds_dict = new ConcurrentHashMap<String, Boolean>();
	    	}
	    	lastDayIds_dict.put(id, true);
    	}
    }
    
	/**
	 * One queued request: how many users it wants and the callback that receives them.
	 */
	private static class HandlerKeeper {
		private int cnt = 0;
		private IListener handler = null;

		private HandlerKeeper(final int cnt, final IListener callbackListener) {
			this.cnt = cnt;
			this.handler = callbackListener;
		}
		/**
		 * Drops the callback reference once the request has been served.
		 */
		private void stopAndDestruct() {
			this.handler = null;
		}
	}
    /**
     * Drops pending requests without calling their callbacks.
     */
    public void cleanHandlers() {
    	if(mHandlers_ar != null) {
    		mHandlers_ar.clear();
    		mHandlers_ar = null;
    	}
    }
	/**
	 * Resets all buffers, filters and the singleton, so the next getInstance starts afresh;
	 * numOfFails is kept.
	 */
	public void clean() {
		cleanHandlers();
		if(mUserInfo_ar != null) {
			mUserInfo_ar.clear();
			mUserInfo_ar = null;
		}
		if(ids_dict != null) {
			ids_dict.clear();
			ids_dict = null;
		}
		if(lastDayIds_dict != null) {
			lastDayIds_dict.clear();
			lastDayIds_dict = null;
		}
		loading = false;
		lastIdsHash = 0;
		minMaxDate = null;
		needAge = true;
		needCity = true;
		instance = null;
	}
	@Override
	public void stopAndDestruct() {
		
	}
}
