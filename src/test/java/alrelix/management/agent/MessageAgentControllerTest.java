/*
 * Exercises the message endpoints. The saves edit the message file on the class path in place, so
 * before each test it is copied back from the source tree. The tests cover listing database and
 * file message source beans, and listing and reading message files. They also cover saving entries
 * by state code, refusing files outside the class path, and leaving the file alone when one entry
 * is incomplete. The last two tests check that refresh makes the live message source reread
 * changed files and that it refuses a bean name the application lacks.
 */
package alrelix.management.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.core.io.ClassPathResource;

public class MessageAgentControllerTest extends AgentTestSupport {

	private static final String URL = "/rest/configuration/";

	/**
	 * The bean id is messageSource, so refresh matches a bean of the application; the last test
	 * renames it to see that lookup fail.
	 */
	private static final String FILE_MESSAGE_SOURCE = "<bean id='messageSource' class='alrelix.message.file.FileMessageSource'>"
			+ "<property name='basenames'><list><value>classpath:message/message</value><value>classpath:message/error</value></list></property>"
			+ "<property name='cacheSeconds' value='-1'/><property name='loadType' value='file'/></bean>";

	@Before
	public void restoreMessageFile() throws Exception {
		// ClassPathResource.getFile resolves to the copy the class path serves, not the source
		// file, so copying over it undoes the previous test's saves.
		Files.copy(Paths.get("src/test/resources/message/message.properties"),
				new ClassPathResource("message/message.properties").getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void retrievesMessageSourcesAndMessageFiles() throws Exception {
		File config = writeBeans("message-context.xml", FILE_MESSAGE_SOURCE
				+ "<bean id='dbMessageSource' class='alrelix.message.database.DatabaseMessageSource'>"
				+ "<property name='dataSource' ref='dataSource'/><property name='tableName' value='TB_MESSAGE'/></bean>");

		Map<String, Object> result = call(URL + "retrieveMessageInfo.do", "{'configFilePath':'file:" + config.getPath() + "'}");

		Map<String, Object> db = item(result, "dbMessageConfInfo", 0);
		assertEquals("dbMessageSource", db.get("beanName"));
		assertEquals("TB_MESSAGE", db.get("tableName"));
		// dataSource is set by ref, not value, and is expected to be left out of the result.
		assertFalse(db.containsKey("dataSource"));
		Map<String, Object> file = item(result, "fileMessageConfInfo", 0);
		assertEquals("messageSource", file.get("beanName"));
		assertEquals("-1", file.get("cacheSeconds"));
		assertEquals("file", file.get("loadType"));
		assertEquals(2, size(result, "messageFileList"));
		// The two names are joined because the test does not fix the order of the files.
		String fileNames = item(result, "messageFileList", 0).get("fileName") + " " + item(result, "messageFileList", 1).get("fileName");
		assertTrue(fileNames.contains("message.properties") && fileNames.contains("error.properties"));
		// filePath is the basename with its last segment cut off: "classpath:message/message"
		// gives "classpath:message".
		assertEquals("classpath:message", item(result, "messageFileList", 0).get("filePath"));
	}

	@Test
	public void retrievesTheContentsOfAMessageFile() throws Exception {
		Map<String, Object> result = call(URL + "retrieveMessageContentList.do", "{'messageFileName':'classpath:message/error.properties'}");

		assertEquals(2, size(result, "messageContentList"));
		// A list of maps prints as {msgCd=..., msgCtnt=...}, so the contains checks look for
		// key=value pairs.
		String contents = result.get("messageContentList").toString();
		assertTrue(contents.contains("msgCd=error.denied") && contents.contains("msgCtnt=Access denied"));
	}

	@Test
	public void savesInsertedUpdatedAndDeletedMessages() throws Exception {
		Map<String, Object> result = call(URL + "saveMessageContentList.do", "{'messageFileName':'classpath:message/message.properties',"
				+ "'messageContentList':[{'state':'1','msgCd':'hello','msgCtnt':'안녕'},"
				+ "{'state':'2','msgCd':'welcome','msgCtnt':'Welcome back'},{'state':'3','msgCd':'goodbye'}]}");

		assertEquals("SUCCESS", result.get("result"));
		Map<String, Object> saved = call(URL + "retrieveMessageContentList.do", "{'messageFileName':'classpath:message/message.properties'}");
		// One insert and one delete leave the entry count where it started.
		assertEquals(2, size(saved, "messageContentList"));
		String contents = saved.get("messageContentList").toString();
		// Korean text is expected to survive the write and reread of the properties file
		// unchanged.
		assertTrue(contents.contains("msgCd=hello") && contents.contains("msgCtnt=안녕"));
		assertTrue(contents.contains("msgCtnt=Welcome back"));
		assertFalse(contents.contains("goodbye"));
	}

	@Test
	public void refusesAMessageFileOutsideTheClassPath() throws Exception {
		File other = write("other.properties", "other=1\n");

		// The retrieve is sent a bare path and the save a file: location; both are expected to be
		// refused, and the file keeps its contents.
		assertTrue(callFails(URL + "retrieveMessageContentList.do", "{'messageFileName':'" + other.getPath() + "'}")
				.getMessage().contains("Not a message file location"));
		callFails(URL + "saveMessageContentList.do", "{'messageFileName':'file:" + other.getPath() + "',"
				+ "'messageContentList':[{'state':'1','msgCd':'hello','msgCtnt':'Hello'}]}");
		assertEquals("other=1\n", read(other));
	}

	@Test
	public void anEntryWithoutContentsLeavesTheMessageFileAsItWas() throws Exception {
		File messages = new ClassPathResource("message/message.properties").getFile();
		String before = read(messages);

		// The insert has a msgCd but no msgCtnt. It is expected to fail without any partial write
		// to the message file.
		callFails(URL + "saveMessageContentList.do", "{'messageFileName':'classpath:message/message.properties',"
				+ "'messageContentList':[{'state':'1','msgCd':'hello'}]}");

		assertEquals(before, read(messages));
	}

	@Test
	public void refreshMakesTheLiveMessageSourceReadChangedMessages() throws Exception {
		File config = writeBeans("message-context.xml", FILE_MESSAGE_SOURCE);
		String refresh = "{'configFilePath':'file:" + config.getPath() + "'}";
		// The first refresh ties the live message source to this bean file, giving the baseline
		// message read through the agent context.
		call(URL + "refreshMessage.do", refresh);
		assertEquals("Welcome", agentContext.getMessage("welcome", null, Locale.ROOT));

		call(URL + "saveMessageContentList.do", "{'messageFileName':'classpath:message/message.properties',"
				+ "'messageContentList':[{'state':'2','msgCd':'welcome','msgCtnt':'Welcome back'}]}");
		// Saving the file alone is not expected to change the message the live source returns.
		assertEquals("Welcome", agentContext.getMessage("welcome", null, Locale.ROOT));

		assertEquals("SUCCESS", call(URL + "refreshMessage.do", refresh).get("result"));
		assertEquals("Welcome back", agentContext.getMessage("welcome", null, Locale.ROOT));
	}

	@Test
	public void refusesAMessageSourceThatIsNotABeanOfTheApplication() throws Exception {
		File config = writeBeans("message-context.xml", FILE_MESSAGE_SOURCE.replace("'messageSource'", "'otherMessageSource'"));

		Throwable refused = callFails(URL + "refreshMessage.do", "{'configFilePath':'file:" + config.getPath() + "'}");

		// callFails gives the servlet exception's cause, and its own cause shows the refresh
		// failed looking up otherMessageSource in the application.
		assertTrue(refused.getCause() instanceof NoSuchBeanDefinitionException);
	}
}
