/*
 * Checks the gateway frame layout both ways: a login request serialized and read back field by
 * field, and a hand-built response frame that deserializes only once every byte its length field
 * promises has arrived.
 */
package com.dorrivel.dorrivel.ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The frame layer as DorrivelService uses it: uint32 length | uint16 AID | JSON.
@RunWith(RobolectricTestRunner.class)
public class DorrivelPSFrameTest {

	@Test
	public void requestFrameCarriesLengthAidAndJson() throws Exception {
		byte[] frame = DorrivelPS.serialize(new DorrivelPSLoginReq("13800000000", "secret"));
		ByteBuffer buf = ByteBuffer.wrap(frame);
		// The length field counts the whole frame, its 6 header bytes included.
		assertEquals(frame.length, buf.getInt());
		assertEquals(120, buf.getShort());
		// The JSON body starts after the 4-byte length and 2-byte AID.
		JSONObject json = new JSONObject(new String(frame, 6, frame.length - 6));
		assertEquals(120, json.getInt("AID"));
		assertEquals("13800000000", json.getString("Username"));
		// MD5 of "secret", lower-case hex.
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", json.getString("Password"));
	}

	@Test
	public void responseFrameComesBackAsItsClassOnceWhole() throws Exception {
		String body = "{\"Aid\":117,\"Tid\":9,\"ServTime\":1700000000}";
		byte[] json = body.getBytes();
		byte[] frame = ByteBuffer.allocate(6 + json.length).putInt(6 + json.length).putShort((short) 117)
				.put(json).array();

		// A count one byte short, or a 10-byte copy whose header promises more, returns null
		// because the frame is not whole yet.
		assertNull(DorrivelPS.deserialize(frame, frame.length - 1));
		assertNull(DorrivelPS.deserialize(Arrays.copyOf(frame, 10), 10));

		// When the frame is whole, its AID picks the response class, and the JSON's Aid, Tid and
		// ServTime fill the getters.
		DorrivelPSUASBase rsp = DorrivelPS.deserialize(frame, frame.length);
		assertTrue(rsp instanceof DorrivelPSHeartbeatRsp);
		assertEquals(117, rsp.getAId());
		assertEquals(9, rsp.getTId());
		assertEquals(1700000000, ((DorrivelPSHeartbeatRsp) rsp).getServTime());
	}
}
