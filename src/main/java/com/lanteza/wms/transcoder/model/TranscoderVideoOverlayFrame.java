/*
 * loadImage resolves the image file, reads it with ImageIO, and scales it to the configured size
 * or, if none is set, the image's own size. It then packs the pixels as bytes with the alpha
 * scaled by opacity and swaps the result into videoFrame. The remaining members are stored
 * settings read back by the code that places the overlay.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An image laid over the video: its index, image file (relative paths are under the application instance's
 * content folder), opacity (percent), size (-1 or 0 for the image's own), position and alignment. loadImage
 * turns the image into a BGRA video frame for the native transcoder.
 */
public class TranscoderVideoOverlayFrame
{
	private int index = 0;
	private boolean enabled = true;
	private String imagePath = null;
	private int opacity = 100;
	private int x = 0;
	private int y = 0;
	/**
	 * -1 or 0 keeps the image's own width; the same rule holds for height.
	 */
	private int width = -1;
	private int height = -1;
	private int align = 0;
	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();

	public void loadImage(IApplicationInstance appInstance)
	{
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		try
		{
			File file = new File(imagePath);
			// A relative path is resolved against appInstance.getStreamStoragePath().
			if (!file.isAbsolute())
				file = new File(appInstance.getStreamStoragePath(), imagePath);
			BufferedImage image = ImageIO.read(file);
			if (image != null)
			{
				int w = width > 0 ? width : image.getWidth();
				int h = height > 0 ? height : image.getHeight();
				// Drawing into a new TYPE_INT_ARGB image scales the source to w by h and gives
				// every source format one pixel layout.
				BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = argb.createGraphics();
				g.drawImage(image, 0, 0, w, h, null);
				g.dispose();

				byte[] bytes = new byte[w * h * 4];
				int[] pixels = argb.getRGB(0, 0, w, h, null, 0, w);
				for (int i = 0; i < pixels.length; i++)
				{
					int pixel = pixels[i];
					// Each int pixel is 0xAARRGGBB, so its low byte is blue, then green, then red,
					// giving bytes in B, G, R, A order.
					bytes[i * 4] = (byte)pixel;
					bytes[i * 4 + 1] = (byte)(pixel >> 8);
					bytes[i * 4 + 2] = (byte)(pixel >> 16);
					// Alpha is scaled by the opacity percent. Example: alpha 255 at opacity 50
					// gives 255*50/100 = 127.
					bytes[i * 4 + 3] = (byte)((((pixel >>> 24) & 0xff) * opacity) / 100);
				}
				frame.width = w;
				frame.height = h;
				frame.bytes = bytes;
			}
			else
				WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).warn("TranscoderVideoOverlayFrame.loadImage: not an image: " + file);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error("TranscoderVideoOverlayFrame.loadImage[" + imagePath + "]: " + e.toString());
		}
		// Assigned even when loading failed, so a bad or missing image leaves an empty frame
		// rather than the previous one.
		videoFrame = frame;
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setAlign(int align)
	{
		this.align = align;
	}
}
