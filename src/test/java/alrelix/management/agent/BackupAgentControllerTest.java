/*
 * Backs up three components in one request and expects one configList entry per component, in
 * request order. The C and M components point at the same bean file yet are expected to carry
 * different beans, so the backup selects beans by component type instead of copying the whole
 * file. The L component is expected back as the re-serialized log file, DOCTYPE included.
 */
package alrelix.management.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class BackupAgentControllerTest extends AgentTestSupport {

	@Test
	public void backsUpEachComponentOfTheList() throws Exception {
		File config = writeBeans("context.xml",
				"<bean id='propertiesConfig' class='alrelix.configuration.properties.PropertiesConfigService'/>"
				+ "<bean id='mailSender' class='alrelix.mail.MailSenderFactory'/>"
				+ "<bean id='noticePolicy' class='alrelix.mail.policy.MailPolicy'/>");
		File log4j = write("log4j.xml", LogAgentControllerTest.LOG4J);

		Map<String, Object> result = call("/rest/backup/retrieveBackupConfig.do", "{'compList':["
				+ "{'compType':'C','compPath':'file:" + config.getPath() + "'},"
				+ "{'compType':'M','compPath':'file:" + config.getPath() + "'},"
				+ "{'compType':'L','compPath':'file:" + log4j.getPath() + "'}]}");

		assertEquals(3, size(result, "configList"));
		String configBackup = item(result, "configList", 0).get("backupContents").toString();
		assertEquals("C", item(result, "configList", 0).get("compType"));
		assertTrue(configBackup.contains("id=\"propertiesConfig\""));
		// mailSender sits in the same file as propertiesConfig, so its absence shows the C backup
		// leaves out the mail beans.
		assertFalse(configBackup.contains("mailSender"));
		String mailBackup = item(result, "configList", 1).get("backupContents").toString();
		assertTrue(mailBackup.contains("id=\"mailSender\"") && mailBackup.contains("id=\"noticePolicy\""));
		assertFalse(mailBackup.contains("propertiesConfig"));
		String logBackup = item(result, "configList", 2).get("backupContents").toString();
		// The source log file has only a SYSTEM DOCTYPE, so finding the PUBLIC one shows the
		// backup goes through the log serializer.
		assertTrue(logBackup.contains(LogAgentControllerTest.DOCTYPE));
		assertTrue(logBackup.contains("<level value=\"INFO\"/>"));
	}
}
