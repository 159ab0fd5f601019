/*
 * Exercises the log endpoints with a log4j 1 file and a logback file. Retrieval is expected to
 * report the root element's qualified name as the type. A log4j file should come back with the
 * PUBLIC DOCTYPE, though its input carries only a SYSTEM one, and a logback file with none. Saving
 * is expected to add that DOCTYPE to new log4j contents and to leave the file untouched when the
 * contents are not XML.
 */
package alrelix.management.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class LogAgentControllerTest extends AgentTestSupport {

	// a log4j 1 file whose DOCTYPE names a DTD that must not be fetched
	static final String LOG4J = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE log4j:configuration SYSTEM \"http://localhost:9/log4j.dtd\">\n"
			+ "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n"
			+ "\t<appender name=\"console\" class=\"org.apache.log4j.ConsoleAppender\"/>\n"
			+ "\t<root><level value=\"INFO\"/><appender-ref ref=\"console\"/></root>\n"
			+ "</log4j:configuration>\n";

	/**
	 * Only the start of the DOCTYPE is kept, so contains checks do not depend on the system
	 * identifier written after it.
	 */
	static final String DOCTYPE = "<!DOCTYPE log4j:configuration PUBLIC \"-//APACHE//DTD LOG4J 1.2//EN\"";

	private Map<String, Object> retrieve(File file) throws Exception {
		return call("/rest/configuration/retrieveLogInfo.do", "{'configFilePath':'file:" + file.getPath() + "'}");
	}

	@Test
	public void retrievesTypeAndContentsOfLog4jAndLogbackFiles() throws Exception {
		Map<String, Object> log4j = retrieve(write("log4j.xml", LOG4J));

		assertEquals("log4j:configuration", log4j.get("logType"));
		assertTrue(log4j.get("logContents").toString().contains(DOCTYPE));
		assertTrue(log4j.get("logContents").toString().contains("<level value=\"INFO\"/>"));

		Map<String, Object> logback = retrieve(write("logback.xml", "<configuration><root level=\"debug\"/></configuration>"));

		assertEquals("configuration", logback.get("logType"));
		assertFalse(logback.get("logContents").toString().contains("DOCTYPE"));
	}

	@Test
	public void savesNewContentsAndRefusesWhatIsNotXml() throws Exception {
		File log4j = write("log4j.xml", LOG4J);
		String save = "{'configFilePath':'file:" + log4j.getPath() + "','logContents':";

		Map<String, Object> result = call("/rest/configuration/saveLogInfo.do", save
				+ "'<log4j:configuration xmlns:log4j=\\'http://jakarta.apache.org/log4j/\\'><root><level value=\\'DEBUG\\'/></root></log4j:configuration>'}");

		assertEquals("SUCCESS", result.get("result"));
		String saved = read(log4j);
		// The submitted contents had no DOCTYPE at all, so this one was added while saving.
		assertTrue(saved.contains(DOCTYPE));
		assertTrue(saved.contains("<level value=\"DEBUG\"/>"));

		callFails("/rest/configuration/saveLogInfo.do", save + "'not xml'}");
		// The exception callFails returns is not examined; the check is that the file still
		// matches what the earlier save wrote.
		assertEquals(saved, read(log4j));
	}
}
