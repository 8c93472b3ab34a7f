package p4t.smdg.modules.profile;

/**
 * Selects the header text of ProfileUI. NAME is the default used by the one-argument showProfile.
 */
public enum ProfileHeaderType {
    // consts:
    // show popup, someone online now
    POPUP_ONLINE,
    // show popup, someone has looked at you
    POPUP_VIEW,
    // show name anywhere in other pattern
    NAME
}
