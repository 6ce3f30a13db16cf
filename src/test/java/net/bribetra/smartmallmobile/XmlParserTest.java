package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import net.bribetra.smartmallmobile.data.xml.XmlData;
import net.bribetra.smartmallmobile.data.xml.XmlElement;
import net.bribetra.smartmallmobile.data.xml.XmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * XmlParser, a public call that nothing in the app makes yet: elements by their dotted paths, in
 * the app's host as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

	@Test
	public void elementsAttributesAndValuesReadBackByTheirPaths() {
		XmlData data = XmlParser.getInstance().readXmlByString("<mall name=\"qs\"><floor id=\"1\"><room>101</room>"
				+ "<room>109</room></floor><floor id=\"2\"><room>201</room></floor></mall>");
		XmlElement mall = data.get("mall").get(0);
		assertEquals("qs", mall.getAttribute("Name"));
		List<XmlElement> floors = mall.get("floor");
		assertEquals(2, floors.size());
		assertEquals("2", floors.get(1).getAttribute("id"));
		List<XmlElement> rooms = floors.get(0).get("room");
		assertEquals("109", rooms.get(1).getValue());
		assertEquals(rooms, data.get("MALL.FLOOR.ROOM"));
		assertEquals("201", floors.get(1).get("room").get(0).getValue());
		assertEquals(1, data.get("MALL.FLOOR[1].ROOM").size());

		XmlData broken = XmlParser.getInstance().readXmlByString("<mall><floor></mall>");
		assertNull(broken.get("mall"));
	}
}
