/*
 * Declares the mail operations the controller calls; retrieveMailInfo takes only a config file
 * path, and the rest take the whole request map. prepareMail's map needs a result entry, which
 * applyMail reads before calling refreshMail.
 */
package alrelix.management.agent.mail.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.WebApplicationContext;

public interface MailAgentService {
	public HashMap<String, Object> retrieveMailInfo(WebApplicationContext context, String configFilePath);
	public HashMap<String, Object> saveMailInfo(WebApplicationContext context, Map<String, Object> serverInfo);
	
	public HashMap<String, Object> prepareMail(WebApplicationContext context, Map<String, Object> serverInfo);
	public HashMap<String, Object> refreshMail(WebApplicationContext context, Map<String, Object> serverInfo);
	public HashMap<String, Object> rollbackMail(WebApplicationContext context, Map<String, Object> serverInfo);
}
