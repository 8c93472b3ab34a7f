/*
 * Three states a card's heart indicator can take: none, liked, unliked.
 */
package p4t.smdg.modules.game.main_view.cards.assets;

public enum HeartState {
    NOTHING,
    LIKE,
    UNLIKE
}
