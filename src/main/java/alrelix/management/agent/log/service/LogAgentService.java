/*
 * Declares the log operations the controller uses: read settings by config file path, and save
 * them from a request map.
 */
package alrelix.management.agent.log.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.WebApplicationContext;

public interface LogAgentService {
	public HashMap<String, Object> retrieveLog(WebApplicationContext context, String configFilePath);
	public HashMap<String, Object> saveLogInfo(WebApplicationContext context, Map<String, Object> serverInfo);
	
}
