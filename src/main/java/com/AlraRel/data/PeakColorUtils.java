package com.AlraRel.data;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;

// Class used to identify the peak contrasting background, primary, secondary, and tertiary colors of an image
public class PeakColorUtils
{
	// Private data
	private Bitmap _image;
	/**
	 * Maps each pixel color to its count. findEdgeColor fills it, and findTextColors reads it.
	 */
	private SparseIntArray _imageColors;
	
	/**
	 * -1 marks a color not chosen yet.
	 */
	private int _backgroundColor = -1;
	private int _primaryColor = -1;
	private int _secondaryColor = -1;
	private int _detailColor = -1;
	private boolean _forceDarkBackground = false;

	// C'tor
	public PeakColorUtils(Bitmap image, boolean forceDarkBackground)
	{
		if (image == null) throw new IllegalArgumentException("image");
		_forceDarkBackground = forceDarkBackground;
		
		// Determine if image should be scaled down
		if (image.getWidth() > 64)
		{
			float fWidth = (float)image.getWidth();
			float fHeight = (float)image. getHeight();
			float ratio = fWidth / fHeight;
			// Images wider than 64 px are scaled to width 64, keeping the aspect ratio: 200x100
			// becomes 64x32. max(1, …) keeps an image like 1000x10 from getting zero height.
			_image = Bitmap.createScaledBitmap(image, 64, Math.max(1, (int)(64f / ratio)), false);
		}
		else
			_image = image;
	}
	
	// Public methods to return identified colors
	public int getPrimaryColor() { return _primaryColor; }
	public int getSecondaryColor() { return _secondaryColor; }
	public int getDetailColor() { return _detailColor; }
	
	// Public method to analyze the image and return the identified colors	
	public void analyze()
	{
		// Loop over left edge of the image and keep track of the number of times
		// we see each color
		_backgroundColor = findEdgeColor();
		// findEdgeColor above also fills _imageColors, so it must run before findTextColors.
		boolean darkBackground = isDarkColor(_backgroundColor) || _forceDarkBackground;

		// Calculate text colors
		findTextColors();
		
		// Ensure all colors have been identified
		if (_primaryColor == -1)
		{
			// An unfilled role falls back to white on a dark background and black on a light one.
			if (darkBackground) _primaryColor = 0xFFFFFFFF;
			else _primaryColor = 0xFF000000;
		}
		if (_secondaryColor == -1) 
		{
			if (darkBackground) _secondaryColor = 0xFFFFFFFF;
			else _secondaryColor = 0xFF000000;
		}
		if (_detailColor == -1) 
		{
			if (darkBackground) _detailColor = 0xFFFFFFFF;
			else _detailColor = 0xFF000000;
		}
	}

	// Internal method that loops over all image bits to identify text colors
	private void findTextColors()
	{
		// Build an array list
		ArrayList<CountedColor> sortedColors = new ArrayList<CountedColor>(_imageColors.size());

		// Does main image background color require white text?
		boolean findDarkTextColor = !isDarkColor(_backgroundColor);
		// Forcing a dark background always selects light text colors, whatever the edge measured.
		if (_forceDarkBackground) findDarkTextColor = false;

		// Loop over all colors and adjust their saturation if required.  Then add them to
		// the list if they match the contrast we need
		for (int i=0;i<_imageColors.size();i++)
		{
			// Each color is raised to at least 0.15 saturation before the darkness test, and it
			// keeps its original pixel count.
			int cx = _imageColors.keyAt(i);
			int count = _imageColors.get(cx);
			
			// Adjust saturation for all colors
			int curColor = colorWithMinSaturation(cx, 0.15f);

			// Is this a contrasting color?
			if (isDarkColor(curColor) == findDarkTextColor)
			{
				// Add the color to our list
				CountedColor cc = new CountedColor(curColor, count);
				sortedColors.add(cc);
			}
		}
		
		// Sort colors by count
		Collections.sort(sortedColors);

		// Now that the colors are sorted, we can start figuring out the UI parts.
		if (sortedColors.size() > 0)
		{
			// Colors are visited from most to least frequent. Each is tested only for the first
			// empty slot, so a color rejected for primary is not retried for secondary.
			for (CountedColor cx : sortedColors)
			{
				if (_primaryColor == -1)
				{
					// Is this a contrast color?
					if (isContrastingColor(cx.getColor())) 
						_primaryColor = cx.getColor();
				}
				else if (_secondaryColor == -1)
				{
					// Is this distinct from the first?
					if (isDistinct(_primaryColor, cx.getColor()) && isContrastingColor(cx.getColor()))
						_secondaryColor = cx.getColor();
				}
				else if (_detailColor == -1)
				{
					// Is this distinct from the first and second?
					if (isDistinct(_secondaryColor, cx.getColor()) && isDistinct(_primaryColor, cx.getColor())
					 && isContrastingColor(cx.getColor()))
					{
						// All done here!
						_detailColor = cx.getColor();
						break;
					}
				}
			}
		}
	}
	
	// Internal method that loops over the left edge of the image and keeps track of color count
	private int findEdgeColor()
	{
		// Collect color count for all colors and find the row that 
		// appears most often.
		int width = _image.getWidth();
		int height = _image.getHeight();

		// Get array of all pixels
		_imageColors = new SparseIntArray(width * height);
		
		// Only x == 0 pixels count toward the background, so it is judged from the left column
		// alone.
		SparseIntArray leftEdgeColors = new SparseIntArray(height);
		for (int x=0;x<width;x++)
		{
			for (int y=0;y<height;y++)
			{
				int color = _image.getPixel(x, y);
				
				if (x == 0)
					leftEdgeColors.put(color, leftEdgeColors.get(color) + 1);
				
				_imageColors.put(color, _imageColors.get(color) + 1);
			}
		}

		// Now find the most common color that appears in a significant number of rows
		ArrayList<CountedColor> sortedColors = new ArrayList<CountedColor>(leftEdgeColors.size());
		// An edge color must appear in more than 1% of rows. At height 32 this truncates to 0, so
		// a color seen once qualifies.
		int randomColorsThreshold = (int)(height * 0.01);
		
		// Find all colors that appear a significant number of times
		for (int i=0;i<leftEdgeColors.size();i++)
		{
			// Get current color
			int cx = leftEdgeColors.keyAt(i);
			int count = leftEdgeColors.get(cx);
			
			// Should we bother keeping this?
			if (count > randomColorsThreshold)
			{
				// Add the color to our list
				CountedColor cc = new CountedColor(cx, count);
				sortedColors.add(cc);
			}
		}
		
		// Sort these colors
		Collections.sort(sortedColors);
		
		// Pick most common edge color that's NOT black or white
		CountedColor edgeColor = null;
		if (sortedColors.size() > 0)
		{
			// Select first item
			edgeColor = sortedColors.get(0);
			
			// If the colors was black or white, look for less common color
			if (isBlackOrWhite(edgeColor.getColor()))
			{
				// When the top edge color is near black or white, a later color wins only if it is
				// not black or white and its count exceeds 30% of the top count: 13 of 40 rows
				// qualifies, 12 does not.
				for (int i=1;i<sortedColors.size();i++)
				{
					// Get current color
					CountedColor nextColor = sortedColors.get(i);
					
					// If the count isn't close to that of top color, break
					if (((double)nextColor.getCount() / (double)edgeColor.getCount()) > 0.3)
					{
						// Is this a black or white?
						if (!isBlackOrWhite(nextColor.getColor()))
						{
							edgeColor = nextColor;
							break;
						}
					}
					else
						break;
				}
			}
		}
		
		// -1 when no edge color passed the threshold.
		return (edgeColor != null ? edgeColor.getColor() : -1);
	}
	
	// Internal method used to determine if a color is black or white
	private boolean isBlackOrWhite(int color)
	{
		int blue = color & 0xFF;
		int green = (color >> 8) & 0xFF;
		int red = (color >> 16) & 0xFF;

		// Near black or white means every channel is above 232 or every channel is below 23. Alpha
		// is ignored.
		return ((red > 232 && green > 232 && blue > 232) || (red < 23 && green < 23 && blue < 23));
	}
	
	// Internal method used to test if a color is dark
	private boolean isDarkColor(int color)
	{
		int blue = color & 0xFF;
		int green = (color >> 8) & 0xFF;
		int red = (color >> 16) & 0xFF;
		
		// Weighted luminance on 0–255 channels, with each term truncated. Pure green gives 182
		// (light) and pure blue gives 18 (dark).
		int lum = (int)(0.2126 * red) + (int)(0.7152 * green) + (int)(0.0722 * blue);
		return lum < 128;
	}
	
	// Internal method used to set the saturation of a color
	private int colorWithMinSaturation(int color, float saturation)
	{
		float hsv[] = new float[3];
		
		Color.colorToHSV(color, hsv);
		if (hsv[1] < saturation)
		{
			hsv[1] = saturation;
			color = Color.HSVToColor(hsv);
		}
		
		return color;
	}
	
	// Internal method used to determine if a color is contrasting to the background
	// color
	private boolean isContrastingColor(int color)
	{
		boolean inRange = true;
		
		// A missing background or candidate color counts as contrasting.
		if (_backgroundColor != -1 && color != -1)
		{
			int bb = _backgroundColor & 0xFF;
			int bg = (_backgroundColor >> 8) & 0xFF;
			int br = (_backgroundColor >> 16) & 0xFF;
			
			int fb = color & 0xFF;
			int fg = (color >> 8) & 0xFF;
			int fr = (color >> 16) & 0xFF;
			
			// Ratio of luminances, each offset by 0.05. White against 0x808080 gives about 1.90
			// and white against black gives 21, both above the 1.6 cutoff.
			float bLum = .2126f * (br / 255f) + .7152f * (bg / 255f) + .0722f * (bb / 255f);
			float fLum = .2126f * (fr / 255f) + .7152f * (fg / 255f) + .0722f * (fb / 255f);
			float contrast = 0f;
			if (bLum > fLum)
				contrast = (bLum + .05f) / (fLum + .05f);
			else
				contrast = (fLum + .05f) / (bLum + .05f);
			
			inRange = contrast > 1.6;
		}
		
		return inRange;
	}
	
	// Internal method determines if two colors are distinct
	private boolean isDistinct(int c1, int c2)
	{
		int b = (c1 & 0xFF);
		int g = (c1 >> 8) & 0xFF;
		int r = (c1 >> 16) & 0xFF;
		int alpha = (c1 >> 24) & 0xFF;

		int b2 = (c2 & 0xFF);
		int g2 = (c2 >> 8) & 0xFF;
		int r2 = (c2 >> 16) & 0xFF;
		int alpha2 = (c2 >> 24) & 0xFF;

		float threshold = 64f;
		// Colors are distinct when any channel, alpha included, differs by more than 64.
		boolean distinct = 	(Math.abs(r - r2) > threshold || 
							 Math.abs(g - g2) > threshold || 
							 Math.abs(b - b2) > threshold ||
							 Math.abs(alpha - alpha2) > threshold);

		// Two near-gray colors are not treated as distinct
		if (distinct)
		{
			// When both colors have channel spreads under 8, they count as grays and are not
			// distinct. 0xFF202020 and 0xFFE0E0E0 differ by 192 yet fail here.
			if (Math.abs(r - g) < 8 && Math.abs(r - b) < 8
			 && Math.abs(r2 - g2) < 8 && Math.abs(r2 - b2) < 8)
				distinct = false;
		}

		return distinct;
	}
	
	// Class used as a wrapper for color+count to help with sorting
	private class CountedColor implements Comparable<CountedColor>
	{
	    int _color;
	    int _count;
	    
	    public CountedColor(int color, int count)
	    {
	    	_color = color;
	    	_count = count;
	    }
	    
	    public int getColor() { return _color; }
	    public int getCount() { return _count; }

		// Orders by descending count so the most common color comes first
		@Override
		public int compareTo(CountedColor another)
		{
			// Sorts by descending count. Collections.sort is stable, so equal counts keep
			// SparseIntArray's ascending-key order.
			return (another == null ? 1 : Integer.valueOf(another._count).compareTo(_count));
		}
	}
}
