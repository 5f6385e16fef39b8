/*
 * Keeps an int pixel buffer of mean by height and serves it as the source of an AWT Image created
 * from the given component. The component registers one consumer through addConsumer or
 * startProduction. Each sendFrame pushes the whole buffer to it as a finished frame, and
 * paintImage sends a frame before drawImage so the drawn image shows the current pixels.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

public final class PixelImageProducer implements ImageProducer, ImageObserver {

	/**
	 * Height comes before width here; pixels holds width times height ints, e.g. 512 by 334 gives
	 * 171008.
	 */
	public PixelImageProducer(int imageHeight, int imageWidth, byte magic, Component component) {
		ready = true;
		mode = 341;
		mean = imageWidth;
		height = imageHeight;
		pixels = new int[mean * height];
		// A 32-bit model with red, green and blue masks and no alpha mask, so every pixel is drawn
		// opaque.
		colorModel = new DirectColorModel(32, 0xff0000, 65280, 255);
		image = component.createImage(this);
		sendFrame();
		component.prepareImage(image, this);
		if (!Config.flowGuard) {
			if (magic != 22)
				ready = !ready;
			sendFrame();
			component.prepareImage(image, this);
			sendFrame();
			component.prepareImage(image, this);
		}
		clearPixels(false);
	}

	public void clearPixels(boolean flag) {
		if (!Config.flowGuard) {
			PixelRaster.setPixels(mean, pixels, height, 6);
			if (!flag)
				return;
		}
		mode = 466;
	}

	public void paintImage(byte magic, int y, int x, Graphics g) {
		if (!Config.flowGuard && magic == 9) {
			sendFrame();
			g.drawImage(image, x, y, this);
			return;
		}
		// Spins until the counter overflows.
		for (int k = 1; k > 0; k++)
			if (Config.flowGuard)
				return;
		sendFrame();
		g.drawImage(image, x, y, this);
	}

	public synchronized void addConsumer(ImageConsumer imageConsumer) {
		// Only one consumer is kept; a new registration replaces the previous one.
		consumer = imageConsumer;
		imageConsumer.setDimensions(mean, height);
		imageConsumer.setProperties(null);
		imageConsumer.setColorModel(colorModel);
		// 14 combines TOPDOWNLEFTRIGHT, COMPLETESCANLINES and SINGLEPASS.
		imageConsumer.setHints(14);
	}

	public synchronized boolean isConsumer(ImageConsumer imageConsumer) {
		return consumer == imageConsumer;
	}

	public synchronized void removeConsumer(ImageConsumer imageConsumer) {
		if (!Config.flowGuard) {
			if (consumer == imageConsumer)
				consumer = null;
		}
	}

	public void startProduction(ImageConsumer imageConsumer) {
		addConsumer(imageConsumer);
	}

	public void requestTopDownLeftRightResend(ImageConsumer imageConsumer) {
		System.out.println(message);
	}

	public synchronized void sendFrame() {
		if (!Config.flowGuard) {
			if (consumer != null) {
				consumer.setPixels(0, 0, mean, height, colorModel, pixels, 0, mean);
				// 2 is SINGLEFRAMEDONE, which keeps the consumer attached for later frames, unlike
				// STATICIMAGEDONE.
				consumer.imageComplete(2);
			}
		}
	}

	public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
		// Returning true tells AWT this observer still wants updates.
		return true;
	}

	ColorModel colorModel;

	public int[] pixels;
	ImageConsumer consumer;
	public Image image;
	private static String message;

	static {
		// Each character is XORed with one of five keys picked by its index modulo 5, and the
		// interned result is what requestTopDownLeftRightResend prints.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 119;
				break;
			case 2:
				key = 72;
				break;
			case 3:
				key = 52;
				break;
			default:
				key = 49;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		message = new String(chars).intern();
	}

	public int height;
	private boolean ready;
	private int mode;
	public int mean;
}
