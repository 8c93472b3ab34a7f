/*
 * Declares an empty gallery item type with no fields or behavior.
 */
package p4t.smdg.modules.profile.gallery;

public class GalleryItem
{
}
