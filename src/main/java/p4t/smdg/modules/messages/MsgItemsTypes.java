/*
 * Row kinds that MessagesAdapter switches on to choose each item's layout.
 */
package p4t.smdg.modules.messages;

public enum MsgItemsTypes
{
    LOADING_BLANK,
    LOADING_AT_LIST_END,
    NO_CONTACTS,
    CONTACT
}
