package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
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
		assertNull(rooms.get(1).getAttribute("id"));
		assertEquals(rooms, data.get("MALL.FLOOR.ROOM"));
		assertEquals("201", floors.get(1).get("room").get(0).getValue());
		assertEquals(1, data.get("MALL.FLOOR[1].ROOM").size());

		assertNull(XmlParser.getInstance().readXmlByString("<mall><floor></mall>"));
	}

	@Test
	public void aFileWithAttributesAndElementsInOneLineReadsBack() throws Exception {
		File file = File.createTempFile("mall", ".xml");
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mall>\n"
				+ "    <floor id=\"1\">1F</floor>\n    <floor><room>201</room></floor>\n</mall>\n").getBytes("UTF-8"));
		List<XmlElement> floors = XmlParser.getInstance().readXml(file.getPath()).get("mall.floor");
		file.delete();
		assertEquals("1F", floors.get(0).getValue());
		assertEquals("201", floors.get(1).get("room").get(0).getValue());
	}
}
