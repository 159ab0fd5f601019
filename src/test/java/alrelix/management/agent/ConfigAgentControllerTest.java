/*
 * Exercises the configuration endpoints against a bean file written again before each test. The
 * file holds a property-config bean with two file locations and a two-entry map, plus an
 * XML-config bean pointing at one of those same files. The tests cover retrieval, saving files and
 * map entries through state codes, and refusing to write an undeclared file. They also cover the
 * prepare, refresh, apply and rollback sequence, whose effect is read back from the root context
 * through definitionSource. The lifecycle tests show refresh depends on an earlier prepare and
 * answers FAIL once apply or rollback has used it up.
 */
package alrelix.management.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ConfigAgentControllerTest extends AgentTestSupport {

	private static final String URL = "/rest/configuration/";

	private File config;
	private File appProperties;
	private String request;

	@Before
	public void writeConfig() throws IOException {
		appProperties = write("app.properties", "app.name=demo\n");
		write("db.properties", "db.url=jdbc:demo\n");
		// dir has no trailing slash; each location appends "/name", and xmlFileList is expected to
		// report this folder string as the path with the file name split off.
		String dir = "file:" + folder.getRoot().getPath();
		config = writeBeans("config-context.xml",
				"<bean id='propertiesConfig' class='alrelix.configuration.properties.PropertiesConfigService'>"
				+ "<property name='locations'><list><value>" + dir + "/app.properties</value>"
				+ "<value>" + dir + "/db.properties</value></list></property>"
				+ "<property name='propertiesMap'><map><entry key='mode' value='dev'/><entry key='timeout' value='30'/></map></property>"
				+ "</bean>"
				+ "<bean id='xmlConfig' class='alrelix.configuration.xml.XmlConfigService'>"
				+ "<property name='locations'><list><value>" + dir + "/db.properties</value></list></property></bean>");
		// Only the bean file path is sent; retrieve and all four lifecycle calls reuse it.
		request = "{'configFilePath':'file:" + config.getPath() + "'}";
	}

	/**
	 * The three arguments are spliced in as raw JSON, so an empty string yields an empty list; all
	 * six lists are always present, and the xml and composite file lists are always empty.
	 */
	private String saveRequest(String propFiles, String propMaps, String xmlMaps) {
		return "{'configFilePath':'file:" + config.getPath() + "','configurationInfo':{"
				+ "'propConfigFileList':[" + propFiles + "],'xmlConfigFileList':[],'compositeConfigFileList':[],"
				+ "'propConfigMapList':[" + propMaps + "],'xmlConfigMapList':[" + xmlMaps + "],'compositeConfigMapList':[]}}";
	}

	@Test
	public void retrievesBeansFilesAndMapEntries() throws Exception {
		Map<String, Object> result = call(URL + "retrieveConfiguration.do", request);

		assertEquals(2, size(result, "beanList"));
		assertEquals("propertiesConfig", item(result, "beanList", 0).get("beanName"));
		assertEquals("property", item(result, "beanList", 0).get("beanType"));
		assertEquals("xml", item(result, "beanList", 1).get("beanType"));
		assertEquals(2, size(result, "propertiesFileList"));
		assertEquals("db.properties", item(result, "propertiesFileList", 1).get("configFileName"));
		// The contents come back as the whole file text, trailing newline included, and index 1 is
		// db.properties because the list follows the locations order.
		assertEquals("db.url=jdbc:demo\n", item(result, "propertiesFileList", 1).get("propertyContent"));
		assertEquals("file:" + folder.getRoot().getPath(), item(result, "xmlFileList", 0).get("configFilePath"));
		assertEquals(2, size(result, "propertiesMapList"));
		assertEquals("timeout", item(result, "propertiesMapList", 1).get("propertyKey"));
		assertEquals("30", item(result, "propertiesMapList", 1).get("propertyValue"));

		// a location with no folder in it
		File rootConfig = writeBeans("root-context.xml", "<bean id='xmlConfig' class='alrelix.configuration.xml.XmlConfigService'>"
				+ "<property name='locations'><list><value>classpath:root.properties</value></list></property></bean>");
		// The classpath location has no folder part, and the expected contents come from a class
		// path resource that this test does not write.
		Map<String, Object> root = call(URL + "retrieveConfiguration.do", "{'configFilePath':'file:" + rootConfig.getPath() + "'}");
		assertEquals("root.name=demo\n", item(root, "xmlFileList", 0).get("propertyContent"));
	}

	@Test
	public void savesPropertyFilesAndMapEntries() throws Exception {
		String dir = "file:" + folder.getRoot().getPath();
		// State 1 inserts, 2 replaces the entry named by beforeKey, and 3 deletes it. Traced:
		// mode=dev, timeout=30 become mode=prod, lang=ko, with the insert appended after the
		// surviving entry. The xmlConfig bean had no map and gains one for cache.
		Map<String, Object> result = call(URL + "saveConfiguration.do", saveRequest(
				"{'configFilePath':'" + dir + "','configFileName':'app.properties','propertyContent':'app.name=changed'}",
				"{'state':'1','propertyKey':'lang','propertyValue':'ko'},"
				+ "{'state':'2','beforeKey':'mode','propertyKey':'mode','propertyValue':'prod'},"
				+ "{'state':'3','beforeKey':'timeout'}",
				"{'state':'1','propertyKey':'cache','propertyValue':'on'}"));

		assertEquals("SUCCESS", result.get("result"));
		// The request sent no newline, so the saved file is expected to end with one added.
		assertEquals("app.name=changed\n", read(appProperties));
		Map<String, Object> saved = call(URL + "retrieveConfiguration.do", request);
		assertEquals(2, size(saved, "propertiesMapList"));
		assertEquals("prod", item(saved, "propertiesMapList", 0).get("propertyValue"));
		assertEquals("lang", item(saved, "propertiesMapList", 1).get("propertyKey"));
		assertEquals("cache", item(saved, "xmlMapList", 0).get("propertyKey"));

		// an entry inserted after the only one is deleted stays; the last entry deleted takes its propertiesMap property with it
		call(URL + "saveConfiguration.do", saveRequest("", "", "{'state':'3','beforeKey':'cache'},{'state':'1','propertyKey':'size','propertyValue':'10'}"));
		assertFalse(read(config).contains("cache"));
		assertEquals("size", item(call(URL + "retrieveConfiguration.do", request), "xmlMapList", 0).get("propertyKey"));
		call(URL + "saveConfiguration.do", saveRequest("", "", "{'state':'3','beforeKey':'size'}"));
		assertFalse(read(config).contains("size"));
		// Splitting on the word gives one more piece than it has occurrences, so 1 means only
		// propertiesConfig still has a propertiesMap property.
		assertEquals(1, read(config).split("propertiesMap").length - 1);
	}

	@Test
	public void refusesToWriteAFileTheConfigBeansDoNotDeclare() throws Exception {
		String before = read(config);
		// A valid map insert rides along with the undeclared file, and the whole request is
		// expected to fail with nothing written: no new file and an unchanged bean file.
		Throwable refused = callFails(URL + "saveConfiguration.do", saveRequest(
				"{'configFilePath':'file:" + folder.getRoot().getPath() + "','configFileName':'other.properties','propertyContent':'x=1'}",
				"{'state':'1','propertyKey':'lang','propertyValue':'ko'}", ""));

		assertTrue(refused.getMessage().contains("Not a configured file location"));
		assertFalse(new File(folder.getRoot(), "other.properties").exists());
		assertEquals(before, read(config));
	}

	@Test
	public void refreshAppliesWhatWasPrepared() throws Exception {
		assertEquals("SUCCESS", call(URL + "prepareConfiguration.do", request).get("result"));
		assertEquals("SUCCESS", call(URL + "refreshConfiguration.do", request).get("result"));

		// The root context's definitions naming the temporary file show that refresh re-registered
		// both beans from it.
		assertTrue(definitionSource("propertiesConfig").contains(config.getPath()));
		assertTrue(definitionSource("xmlConfig").contains(config.getPath()));
	}

	@Test
	public void applyPreparesAndRefreshes() throws Exception {
		assertEquals("SUCCESS", call(URL + "applyConfiguration.do", request).get("result"));

		assertTrue(definitionSource("propertiesConfig").contains(config.getPath()));
		// Apply leaves nothing prepared, so a refresh straight after answers FAIL instead of
		// throwing.
		assertEquals("FAIL", call(URL + "refreshConfiguration.do", request).get("result"));
	}

	@Test
	public void rollbackDropsWhatWasPrepared() throws Exception {
		call(URL + "prepareConfiguration.do", request);
		assertEquals("SUCCESS", call(URL + "rollbackConfiguration.do", request).get("result"));

		Map<String, Object> refresh = call(URL + "refreshConfiguration.do", request);
		assertEquals("FAIL", refresh.get("result"));
		// With nothing prepared the failure message is expected to name the bean it could not
		// refresh.
		assertTrue(refresh.get("errMsg").toString().contains("propertiesConfig"));
	}
}
