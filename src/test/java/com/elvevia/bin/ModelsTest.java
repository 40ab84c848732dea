/*
 * Builds model objects from inline JSON through their static factory methods and checks the fields
 * the screens read, with no server involved. Two tests go beyond parsing. One round-trips a Coupon
 * and a CouponRecord through an Intent written to a Parcel and read back, then finds the copy in a
 * list by equality. The other saves a Membership to shared preferences and parses the stored text
 * again. ThumbBean equality is checked in both a list and a HashSet, so its equals and hashCode
 * must agree.
 */
package com.elvevia.bin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.solmenex.bean.ThumbBean;

/**
 * The JSON keys and identity rules the screens rest on: what the server sends is what the
 * models hold, coupons and pictures are found again by id / file path, and the cached texts
 * parse or give null instead of throwing.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	@Test
	public void albumApplicationFromServerReply() throws Exception {
		// The server's envelope wraps the record in data, and only that inner object is passed to
		// the parser.
		JSONObject reply = new JSONObject("{\"success\":true,\"data\":{\"_id\":\"a1\",\"application\":\"lily\","
				+ "\"name\":\"Lily\",\"type\":\"public\","
				+ "\"shop\":{\"_id\":\"s1\",\"name\":\"Studio\",\"phone\":\"010\",\"music\":{\"_id\":\"m1\",\"name\":\"Song\",\"path\":\"music/m1.mp3\"}},"
				+ "\"customer\":{\"_id\":\"c1\",\"name\":\"Lily\",\"type\":\"baby\",\"babyName\":\"Bao\",\"parentName\":\"Mum\"},"
				+ "\"album\":{\"_id\":\"al1\",\"name\":\"First year\",\"avatar\":\"photo/p1\",\"gallery\":{\"_id\":\"g1\"},\"fromApp\":false},"
				+ "\"permission\":{\"play\":true}}}");
		AlbumApplication app = AlbumApplication.getAlbumApplicationFromJsonObject(reply.getJSONObject("data"));
		assertEquals("a1", app.getId());
		assertEquals("lily", app.getApplication());
		assertEquals("public", app.getType());
		assertEquals("s1", app.getShop().getId());
		assertEquals("music/m1.mp3", app.getShop().getMusic().getPath());
		assertEquals("baby", app.getCustomer().getType());
		assertEquals("Bao", app.getCustomer().getBabyName());
		assertEquals("Mum", app.getCustomer().getParentName());
		assertEquals("al1", app.getAlbum().getId());
		assertEquals("g1", app.getAlbum().getGalleryId());
		assertEquals("photo/p1", app.getAlbum().getAvatar());
		// the photos come from their own request; null tells the screens they have not come yet
		assertNull(app.getAlbum().getPhotos());

		// MyApplication keeps its old application when a reply lacks a part
		try {
			// This reply has an id and an empty shop and customer but no album, and it must raise
			// JSONException; fail catches a parse that returns normally.
			AlbumApplication.getAlbumApplicationFromJsonObject(new JSONObject("{\"_id\":\"a1\",\"shop\":{},\"customer\":{}}"));
			fail("a reply without album must throw");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void customerDataReplyLinksGalleriesAlbumsAndPhotos() throws Exception {
		// time is epoch milliseconds and needs a long, since 1400000000000 does not fit in an int.
		Gallery gallery = Gallery.getGalleryFromJsonObject(new JSONObject("{\"_id\":\"g1\",\"name\":\"Wedding\",\"time\":1400000000000}"));
		Album album = Album.getAlbumFromJsonObject(new JSONObject("{\"_id\":\"al1\",\"name\":\"Day\",\"gallery\":{\"_id\":\"g1\"},\"time\":5,\"total\":2}"));
		assertEquals(1400000000000L, gallery.getTime());
		// An album is tied to its gallery only through the nested gallery _id matching the
		// gallery's own id.
		assertEquals(gallery.getId(), album.getGalleryId());
		// getAlbums gives a list the caller can add to right after parsing.
		gallery.getAlbums().add(album);
		assertEquals(1, gallery.getAlbums().size());

		// The nested album and gallery objects contribute only their _id, and extension mp4 is
		// what makes isMp4 true.
		Photo picture = Photo.getPhotoFromJsonObject(new JSONObject("{\"_id\":\"p1\",\"album\":{\"_id\":\"al1\"},"
				+ "\"gallery\":{\"_id\":\"g1\"},\"extension\":\"mp4\",\"width\":640,\"height\":480,\"length\":123456,\"path\":\"photo/p1\"}"));
		assertEquals("al1", picture.getAlbumId());
		assertEquals("g1", picture.getGalleryId());
		assertEquals(123456, picture.getLength());
		assertTrue(picture.isMp4());

		// shop and coupon photos carry no album; the caller sets one afterwards
		Photo shopPhoto = Photo.getPhotoFromJsonObject(new JSONObject("{\"_id\":\"p2\",\"extension\":\"jpg\",\"path\":\"photo/p2\"}"));
		assertNotNull(shopPhoto);
		assertNull(shopPhoto.getAlbumId());
		assertFalse(shopPhoto.isMp4());
	}

	@Test
	public void couponIsFoundByIdAfterParseAndIntentRoundTrip() throws Exception {
		String listed = "{\"_id\":\"k1\",\"name\":\"Ten off\",\"title\":\"T\",\"over\":3,\"begin\":1000,\"end\":2000,\"phone\":\"010\"}";
		String detail = "{\"_id\":\"k1\",\"name\":\"Ten off\",\"photos\":[{\"_id\":\"p1\",\"path\":\"photo/p1\",\"extension\":\"jpg\"}]}";
		ArrayList<Coupon> coupons = new ArrayList<Coupon>();
		// A coupon with only _id still parses.
		coupons.add(Coupon.getCouponFromJsonObject(new JSONObject("{\"_id\":\"k0\"}")));
		coupons.add(Coupon.getCouponFromJsonObject(new JSONObject(listed)));
		// A listed coupon has no photos list until its detail arrives.
		assertNull(coupons.get(1).getPhotos());
		assertEquals(2000L, coupons.get(1).getEnd());

		// CouponActivity copies the detail's photos onto the listed coupon found with indexOf
		Coupon fresh = Coupon.getCouponFromJsonObject(new JSONObject(detail));
		// fresh lacks title, over, dates and phone yet still equals the listed k1 at index 1, so
		// Coupon equality cannot rest on those fields.
		assertEquals(1, coupons.indexOf(fresh));
		// Photos parsed inside a coupon get the coupon's id as their album id.
		assertEquals("k1", fresh.getPhotos().get(0).getAlbumId());
		coupons.get(1).setPhotos(fresh.getPhotos());

		// CouponHomeActivity removes the coupon that came back in a result intent
		CouponRecord record = new CouponRecord();
		record.setCouponId("k1");
		record.setMobile("13800000000");
		Intent sent = new Intent();
		sent.putExtra("coupon", coupons.get(1));
		sent.putExtra("coupon_record", record);
		// The Intent is flattened into a Parcel and rebuilt from it, as happens between
		// activities, and the data position must return to 0 before reading.
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The extras come back through getSerializableExtra, so Coupon and CouponRecord travel as
		// Serializable and arrive as new objects.
		Coupon back = (Coupon) received.getSerializableExtra("coupon");
		assertEquals("photo/p1", back.getPhotos().get(0).getPath());
		assertEquals("13800000000", ((CouponRecord) received.getSerializableExtra("coupon_record")).getMobile());
		// remove finds the rebuilt copy by equality rather than identity, leaving only k0.
		assertTrue(coupons.remove(back));
		assertEquals(1, coupons.size());
		assertEquals("k0", coupons.get(0).getId());

		// In a record reply the coupon key holds the coupon's id.
		CouponRecord taken = CouponRecord.getRecordFromJsonObject(new JSONObject("{\"coupon\":\"k1\",\"mobile\":\"139\"}"));
		assertEquals("k1", taken.getCouponId());
	}

	@Test
	public void membershipSavedIsReadBackWithItsCard() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the login reply of a user without a card
		Membership membership = Membership.getMembershipFromJsonObject(
				new JSONObject("{\"_id\":\"u1\",\"mobile\":\"13800000000\",\"hasPassword\":false,\"vip\":null}"));
		// A null vip means no card, while vip 7 makes a member.
		assertFalse(membership.isMember());
		assertTrue(Membership.getMembershipFromJsonObject(new JSONObject("{\"vip\":7}")).isMember());

		// the card and password arrive later and are saved, as LoginActivity and BindPasswordActivity do
		membership.setVip(12);
		membership.setHasPassword(true);
		// saveMembership stores the object as JSON text in shared preferences under the membership
		// key.
		membership.saveMembership(context);

		// The stored text is read directly and parsed with the same factory used for login
		// replies, so the saved form must round-trip through it.
		String stored = context.getSharedPreferences("ixdavex", Context.MODE_PRIVATE).getString("membership", null);
		Membership restored = Membership.getMembershipFromJsonObject(new JSONObject(stored));
		assertTrue(restored.isMember());
		assertEquals(12, restored.getVip());
		assertTrue(restored.isHasPassword());
		assertEquals("13800000000", restored.getMobile());
	}

	@Test
	public void cachedTextsParseOrGiveNull() throws Exception {
		assertEquals("400-1", About.getAboutFromJsonString("{\"about\":\"We\",\"phone\":\"400-1\"}").getPhone());
		// About needs the about key: text that is not JSON and an object lacking about both give
		// null rather than throwing.
		assertNull(About.getAboutFromJsonString("<html>"));
		assertNull(About.getAboutFromJsonObjct(new JSONObject("{\"phone\":\"400-1\"}")));

		AlbumNewVersion version = AlbumNewVersion.getAlbumNewVersionFromJSONObject(
				new JSONObject("{\"versionCode\":20,\"versionName\":\"2.0\",\"allowCancel\":true,\"faq\":\"Q\"}"));
		assertEquals(20, version.getVersionCode());
		assertTrue(version.isAllowCancel());
		// Null input and a reply without versionCode both give null.
		assertNull(AlbumNewVersion.getAlbumNewVersionFromJSONObject(null));
		assertNull(AlbumNewVersion.getAlbumNewVersionFromJSONObject(new JSONObject("{\"versionName\":\"2.0\"}")));

		ShareMessage hidden = ShareMessage.getShareMessageFromJsonString(
				"{\"phone_show\":false,\"weibo\":\"w\",\"weibo_public\":\"wp http://x\",\"sms_public\":\"s\"}");
		assertFalse(hidden.isPhone_show());
		assertEquals("wp http://x", hidden.getWeibo_public());
		// phone_show defaults to true when the key is absent, and text that is not JSON gives
		// null.
		assertTrue(ShareMessage.getShareMessageFromJsonString("{\"weibo\":\"w\"}").isPhone_show());
		assertNull(ShareMessage.getShareMessageFromJsonString("not json"));

		// without server texts every channel, public or not, shares the default text
		ShareMessage fallback = new ShareMessage();
		fallback.setDefaultMessage("hi");
		assertEquals("hi", fallback.getWeixin_public());
		assertEquals("hi", fallback.getQq());
		assertEquals("hi", fallback.getSms_public());
	}

	@Test
	public void thumbBeansAreTheSamePictureByFullPath() {
		// a camera shot kept in the upload info, and the same file found again by a MediaStore scan
		ThumbBean kept = new ThumbBean(7, "/sdcard/camera/thumb_a.jpg", "/sdcard/DCIM/a.jpg");
		ThumbBean scanned = new ThumbBean(42, "/sdcard/thumbs/42.jpg", "/sdcard/DCIM/a.jpg");
		ThumbBean other = new ThumbBean(43, "/sdcard/thumbs/42.jpg", "/sdcard/DCIM/b.jpg");
		ArrayList<ThumbBean> selected = new ArrayList<ThumbBean>();
		selected.add(kept);
		// contains and remove succeed when only the last path matches and fail when only it
		// differs, so equality follows that path alone.
		assertTrue(selected.contains(scanned));
		assertFalse(selected.contains(other));
		assertTrue(selected.remove(scanned));
		assertTrue(selected.isEmpty());
		// The HashSet lookup needs hashCode to follow the same path as equals.
		HashSet<ThumbBean> set = new HashSet<ThumbBean>();
		set.add(kept);
		assertTrue(set.contains(scanned));
	}
}
