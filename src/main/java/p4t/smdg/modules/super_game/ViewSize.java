/*
 * Mutable holder of a view's width and height plus optional text width and height, which stay 0
 * when a constructor leaves them out.
 */
package p4t.smdg.modules.super_game;

public class ViewSize
{
	public int mWidth = 0;
	public int mHeight = 0;
	public float mTextWidth = 0.0f;
	public float mTextHeight = 0.0f;
	
	public ViewSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}
	
	public ViewSize(int width, int height, float textWidth, float textHeight)
	{
		mWidth = width;
		mHeight = height;
		mTextWidth = textWidth;
		mTextHeight = textHeight;
	}
	
	/**
	 * Sets only the text height; the text width keeps its default of 0.
	 */
	public ViewSize(int width, int height, float textHeight)
	{
		mWidth  = width;
		mHeight = height;
		mTextHeight = textHeight;
	}
}
