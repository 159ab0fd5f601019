/*
 * Exposes one JSON POST endpoint. It passes the request body, which is expected to hold a compList
 * of components, to the backup agent service along with the current web application context. The
 * service's map is returned as the response body.
 */
package alrelix.management.agent.backup.controller;

import alrelix.management.agent.backup.service.BackupAgentService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Controller
public class BackupAgentController {

	@Autowired
	private BackupAgentService backupAgentService;
	
	@Autowired
	private ServletContext servletContext;
	
	@RequestMapping(value="/rest/backup/retrieveBackupConfig.do", method=RequestMethod.POST, consumes = "application/json")
	@ResponseBody
	public Map<String, Object> retrieveBackupConfig(@RequestBody Map<String, Object> serverInfo) {
		// The context is looked up from the injected servlet context on every call. This lets the
		// service resolve each component's compPath as a resource of this web application.
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		HashMap<String, Object> result = backupAgentService.retrieveBackupConfig(context, serverInfo);
		return result;
	}

}
