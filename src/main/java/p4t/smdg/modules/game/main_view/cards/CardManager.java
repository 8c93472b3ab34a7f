/*
 * Switches the game screen between a speed-dating card set and a super-game card, keeps the active
 * kind in mCurrentCardType, and enables or disables the screen buttons through ENABLE_BUTTONS and
 * DISABLE_BUTTONS events. Each switch first sets the type to NOTHING and disables buttons, then,
 * in the completion callback of the hide or show animation, sets the new type and enables buttons
 * again. Like and next clicks pass a connection check and then act on the type current at that
 * moment: speed-dating actions are handled here, super-game actions go out as SG_CARD_LIKED or
 * SG_CARD_NEXT_CLICKED. A global "LIKED" listener is registered in the constructor and removed in
 * stopAndDestruct.
 */
package p4t.smdg.modules.game.main_view.cards;

import android.view.View;
import android.view.ViewGroup;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.game.main_view.cards.speed_dating.SpeedDatingCardManager;
import p4t.smdg.modules.super_game.SuperGameCardManager;

/**
 * mIsDead and dispatchEvent are not declared here; they come from EventDispatcher, whose
 * stopAndDestruct is called last.
 */
public class CardManager extends EventDispatcher
{
    // Обработчик лайка
    private IEventsListener mOnLiked = new IEventsListener()
    {
        @Override
        public void invoke(Object... obj)
        {
            if (mIsDead == false)
                if (obj != null)
                    if (obj.length > 0)
                    {
                        if (Strings.notNullOrZeroLen((String) obj[0]))
                        {
                            String tmpID = (String) obj[0];

                            // While the type is NOTHING (mid-switch), a matching like is ignored.
                            if (mCurrentCardType == CurrentCardType.SPEED_DATING)
                            {
                                // Если лайкнули текущего пользователя
                                if (tmpID.equals(mSpeedDatingCardManager.getCurrentCardUserInfo().mUserID))
                                    // Быстрый гейм - показываем следующего
                                    fastCardsShowNext();
                            } else if (mCurrentCardType == CurrentCardType.SUPER_GAME)
                            {
                                // Если лайкнули текущего пользователя
                                if (mSuperGameCardManager.getCurrentCardUserInfo() != null)
                                    if (tmpID.equals(mSuperGameCardManager.getCurrentCardUserInfo().mUserID))
                                        // Супер гейм - обрабатываем как нажатие на like
                                        likeClick();
                            }
                        }
                    }
        }
    };

    // =================================================================================================================
    // Типы текущей карты
    // =================================================================================================================

    public static enum CurrentCardType
    {
        /**
         * Used during transitions; likeClick, nextClick and the LIKED handler match neither branch
         * while it is set.
         */
        NOTHING,
        SPEED_DATING,
        SUPER_GAME
    }


    /**
     * Both views must exist inside the view passed to the constructor; they become the two
     * sub-managers' containers.
     */
    public static final int FAST_CARDS_CONTAINER_ID = R.id.rlLvl1Main;
    public static final int SG_CARDS_CONTAINER_ID = R.id.rl1stLevel;

    // =================================================================================================================
    // События Event-ы
    // =================================================================================================================

    /**
     *  Для Super-Game
     */

    // Нажатие на like
    public static final String SG_CARD_LIKED = "SG_CARD_LIKED";
    // Нажатие на следующую
    public static final String SG_CARD_NEXT_CLICKED = "SG_CARD_NEXT_CLICKED";

    // =================================================================================================================
    // Переменные класса
    // =================================================================================================================

    // Текущий тип карты
    private CurrentCardType mCurrentCardType = CurrentCardType.NOTHING;

    // Многие карточки
    private SpeedDatingCardManager mSpeedDatingCardManager;
    // Карта для Super Game
    private SuperGameCardManager mSuperGameCardManager;

    // =================================================================================================================
    // CardManager
    // =================================================================================================================

    public CardManager(View mainView)
    {
        // The initial type stays NOTHING; no card kind is shown until fastCardsShowNext or
        // superGameCardShow completes.
        if (mIsDead == false)
        {
            // Быстрые карты
            final ViewGroup tmpFastCardsContainerView =
                    (ViewGroup) mainView.findViewById(CardManager.FAST_CARDS_CONTAINER_ID);
            // Супер игра
            final ViewGroup tmpSuperGameCardsContainerView =
                    (ViewGroup) mainView.findViewById(CardManager.SG_CARDS_CONTAINER_ID);

            // Менеджера карты для свидание
            mSpeedDatingCardManager = new SpeedDatingCardManager(tmpFastCardsContainerView);
            // Для супер игры
            mSuperGameCardManager = new SuperGameCardManager(tmpSuperGameCardsContainerView);

            // Must be matched by removeEvent in stopAndDestruct, which uses the same mOnLiked
            // instance.
            GlobalEventDispatcher.getInstance().addEvent("LIKED", mOnLiked);
        }
    }

    // =================================================================================================================
    // Даем кнопке возможность работать
    // =================================================================================================================

    private void enableButtons()
    {
        if (mIsDead == false)
        {
            dispatchEvent("ENABLE_BUTTONS");
        }
    }

    // =================================================================================================================
    // Убираем возможность работы с кнопкой
    // =================================================================================================================

    private void disableButtons()
    {
        if (mIsDead == false)
        {
            dispatchEvent("DISABLE_BUTTONS");
        }
    }

    // =================================================================================================================
    // Показываем следующую карту (Для Speed-Dating)
    // =================================================================================================================

    public void fastCardsShowNext()
    {
        if (mIsDead == false)
        {
            // Cleared before the animation starts, so repeated clicks during it are ignored until
            // showNext reports completion.
            mCurrentCardType = CurrentCardType.NOTHING;

            disableButtons();

            mSpeedDatingCardManager.showNext(new IListener()
            {
                @Override
                public void onCall(Object... args)
                {
                    if (mIsDead == false)
                    {
                        mCurrentCardType = CurrentCardType.SPEED_DATING;

                        enableButtons();
                    }
                }
            });
        }
    }

    // =================================================================================================================
    // Супер-игра - подготовливаем данные
    // =================================================================================================================

    public void superGamePrepareData(UserInfo userInfo, IListener listener)
    {
        if (mIsDead == false)
        {
            // Only forwards the data; it changes neither the type nor the buttons, so it can be
            // called before superGameCardShow.
            mSuperGameCardManager.prepareData(userInfo, listener);
        }
    }

    // =================================================================================================================
    // superGameCardShow
    // =================================================================================================================

    public void superGameCardShow(final IListener listener)
    {
        if (mIsDead == false)
            if (mCurrentCardType != CurrentCardType.SUPER_GAME)
            {
                mCurrentCardType = CurrentCardType.NOTHING;

                disableButtons();

                // The speed-dating cards are hidden first and the super-game card is shown only in
                // the hide callback, so the two never animate at once.
                mSpeedDatingCardManager.hide(new IListener()
                {
                    @Override
                    public void onCall(Object... args)
                    {
                        if (mIsDead == false)
                        {
                            mSuperGameCardManager.show(new IListener()
                            {
                                @Override
                                public void onCall(Object... args)
                                {
                                    if (mIsDead == false)
                                    {
                                        mCurrentCardType = CurrentCardType.SUPER_GAME;

                                        enableButtons();

                                        if (listener != null)
                                            listener.onCall();
                                    }
                                }
                            });
                        }
                    }
                });
            }
    }

    // =================================================================================================================
    // superGameCardRemove - убираем карту супер игры
    // =================================================================================================================

    /**
     * После скрытия - показываем fast cards
     */
    public void superGameCardRemove(final IListener listener)
    {
        if (mIsDead == false)
            if (mCurrentCardType == CurrentCardType.SUPER_GAME)
            {
                mCurrentCardType = CurrentCardType.NOTHING;

                disableButtons();

                // Reverse of superGameCardShow: hide the super-game card, then show the
                // speed-dating cards, then restore SPEED_DATING and the buttons.
                mSuperGameCardManager.hide(new IListener()
                {
                    @Override
                    public void onCall(Object... args)
                    {
                        if (mIsDead == false)
                        {
                            mSpeedDatingCardManager.show(new IListener()
                            {
                                @Override
                                public void onCall(Object... args)
                                {
                                    if (mIsDead == false)
                                    {
                                        mCurrentCardType = CurrentCardType.SPEED_DATING;

                                        enableButtons();

                                        if (listener != null)
                                            listener.onCall();
                                    }
                                }
                            });
                        }
                    }
                });
            }
    }

    // =================================================================================================================
    // likeClick
    // =================================================================================================================

    public void likeClick()
    {
        if (mIsDead == false)
        {
            // The type is read inside the connection callback, so a switch that happened while
            // checking decides which branch runs.
            NetworkManager.getInstance().checkConnection(
                    new IListener()
                    {
                        @Override
                        public void onCall(Object... args)
                        {
                            if (mIsDead == false)
                            {
                                if (mCurrentCardType == CurrentCardType.SPEED_DATING)
                                {
                                    disableButtons();

                                    // After the speed-dating like finishes, fastCardsShowNext
                                    // moves to the next card and re-enables buttons when it has
                                    // been shown.
                                    mSpeedDatingCardManager.likeClick(new IListener()
                                    {
                                        @Override
                                        public void onCall(Object... args)
                                        {
                                            if (mIsDead == false)
                                            {
                                                // Показываем нового
                                                fastCardsShowNext();
                                            }
                                        }
                                    });

                                } else if (mCurrentCardType == CurrentCardType.SUPER_GAME)
                                {
                                    // In the shown code, buttons come back only through
                                    // fastCardsShowNext, superGameCardShow or superGameCardRemove
                                    // completing.
                                    disableButtons();

                                    dispatchEvent(SG_CARD_LIKED);

                                }
                            }
                        }
                    });
        }
    }

    // =================================================================================================================
    // nextClick
    // =================================================================================================================

    public void nextClick()
    {
        if (mIsDead == false)
        {
            NetworkManager.getInstance().checkConnection(
                    new IListener()
                    {
                        @Override
                        public void onCall(Object... args)
                        {
                            if (mIsDead == false)
                            {
                                if (mCurrentCardType == CurrentCardType.SPEED_DATING)
                                {
                                    // Показываем новую карту
                                    fastCardsShowNext();
                                } else if (mCurrentCardType == CurrentCardType.SUPER_GAME)
                                {
                                    dispatchEvent(SG_CARD_NEXT_CLICKED);
                                }
                            }
                        }
                    });
        }
    }

    // =================================================================================================================
    // getSGCardManager
    // =================================================================================================================

    public SuperGameCardManager getSGCardManager()
    {
        // Returns null after stopAndDestruct.
        return mSuperGameCardManager;
    }

    // =================================================================================================================
    // stopAndDestruct
    // =================================================================================================================

    @Override
    public void stopAndDestruct()
    {
        // The guard makes a second call a no-op, so the sub-managers are not destroyed twice.
        if (mIsDead == false)
        {
            mIsDead = true;

            mCurrentCardType = CurrentCardType.NOTHING;

            if (mOnLiked != null)
            {
                // Unregistered before the sub-managers are destroyed, so a late "LIKED" event
                // cannot reach them.
                GlobalEventDispatcher.getInstance().removeEvent("LIKED", mOnLiked);
                mOnLiked = null;
            }

            if (mSpeedDatingCardManager != null)
            {
                mSpeedDatingCardManager.stopAndDestruct();
                mSpeedDatingCardManager = null;
            }

            if (mSuperGameCardManager != null)
            {
                mSuperGameCardManager.stopAndDestruct();
                mSuperGameCardManager = null;
            }

            // Called last, after this class's own cleanup.
            super.stopAndDestruct();
        }
    }
}
