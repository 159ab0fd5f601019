/*
 * Contract for building, per requested component, a text backup of its XML settings.
 */
package alrelix.management.agent.backup.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.WebApplicationContext;

public interface BackupAgentService {

	HashMap<String, Object> retrieveBackupConfig(WebApplicationContext context, Map<String, Object> serverInfo);
	
}
