package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The files the stub server hands out: everything under data/files by its relative path, photos by
 * "photo/<id>" (the file data/files/photo/<id>.jpg|.png|.mp4, or an uploaded JPEG), "<path>/<width>"
 * (a JPEG scaled to that width, aspect kept), "<path>/cover" (a video's data/files/<path>.cover.jpg).
 * Raw files answer Range requests with 206.
 */
class Media {

	private static final String[] RAW_EXTENSIONS = { "mp4", "jpg", "png" };

	private final File root;
	/** Uploaded JPEGs by their path ("photo/<id>"). */
	final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();

	Media(File root) {
		this.root = root;
	}

	/** The reply for a GET of path, or null when no file answers to it. */
	StubServer.Reply serve(String path, String range) throws IOException {
		if (path.length() == 0 || path.contains("..")) {
			return null;
		}
		byte[] bytes = raw(path);
		if (bytes != null) {
			return ranged(bytes, typeOf(path, bytes), range);
		}
		int slash = path.lastIndexOf('/');
		if (slash <= 0) {
			return null;
		}
		String base = path.substring(0, slash);
		String last = path.substring(slash + 1);
		if (last.equals("cover")) {
			byte[] cover = file(base + ".cover.jpg");
			if (cover == null) {
				cover = image(base);
			}
			return cover == null ? null : ranged(cover, typeOf(base, cover), range);
		}
		if (last.matches("[0-9]{1,4}") && Integer.parseInt(last) > 0) {
			byte[] image = image(base);
			if (image == null) {
				return null;
			}
			return new StubServer.Reply(200, "image/jpeg", scale(image, Integer.parseInt(last)));
		}
		return null;
	}

	/** The bytes of a file or upload named exactly by path (a photo path may leave out its extension). */
	private byte[] raw(String path) throws IOException {
		byte[] bytes = file(path);
		if (bytes == null) {
			bytes = uploads.get(path);
		}
		for (int k = 0; bytes == null && k < RAW_EXTENSIONS.length; k++) {
			bytes = file(path + "." + RAW_EXTENSIONS[k]);
		}
		return bytes;
	}

	/** The still image behind a photo path: the upload, the jpg/png file, or a video's cover. */
	private byte[] image(String base) throws IOException {
		byte[] bytes = uploads.get(base);
		if (bytes == null) {
			bytes = file(base + ".jpg");
		}
		if (bytes == null) {
			bytes = file(base + ".png");
		}
		if (bytes == null) {
			bytes = file(base + ".cover.jpg");
		}
		return bytes;
	}

	private byte[] file(String path) throws IOException {
		File f = new File(root, path);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** Size in bytes of the file behind a photo path, -1 when there is none. */
	long length(String path) throws IOException {
		byte[] bytes = raw(path);
		return bytes == null ? -1 : bytes.length;
	}

	/** Width and height of an image, or null when the bytes are not one. */
	static int[] size(byte[] image) throws IOException {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
		return img == null ? null : new int[] { img.getWidth(), img.getHeight() };
	}

	private static byte[] scale(byte[] image, int width) throws IOException {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
		int height = Math.max(1, (int) Math.round((double) width * src.getHeight() / src.getWidth()));
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return bytes.toByteArray();
	}

	/** The whole file, or the part asked for by "Range: bytes=a-[b]" as 206 (416 past the end). */
	private static StubServer.Reply ranged(byte[] bytes, String type, String range) {
		StubServer.Reply r;
		if (range != null && range.trim().startsWith("bytes=")) {
			String spec = range.trim().substring(6);
			int dash = spec.indexOf('-');
			long len = bytes.length;
			try {
				long from = Long.parseLong(spec.substring(0, dash).trim());
				String end = spec.substring(dash + 1).trim();
				long to = end.length() == 0 ? len - 1 : Math.min(Long.parseLong(end), len - 1);
				if (from >= len || from > to) {
					r = new StubServer.Reply(416, type, new byte[0]);
					r.headers.put("Content-Range", "bytes */" + len);
					return r;
				}
				r = new StubServer.Reply(206, type, Arrays.copyOfRange(bytes, (int) from, (int) to + 1));
				r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + len);
				r.headers.put("Accept-Ranges", "bytes");
				return r;
			} catch (RuntimeException e) {
				// not a single plain range: the whole file follows
			}
		}
		r = new StubServer.Reply(200, type, bytes);
		r.headers.put("Accept-Ranges", "bytes");
		return r;
	}

	private static String typeOf(String path, byte[] bytes) {
		String p = path.toLowerCase();
		if (p.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (p.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		} else if (p.endsWith(".html")) {
			return "text/html; charset=utf-8";
		}
		if (bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P') {
			return "image/png";
		} else if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		} else if (bytes.length > 8 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p') {
			return "video/mp4";
		}
		return "application/octet-stream";
	}
}
