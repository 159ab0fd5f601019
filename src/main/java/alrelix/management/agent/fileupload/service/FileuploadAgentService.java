package alrelix.management.agent.fileupload.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.WebApplicationContext;

public interface FileuploadAgentService {


    /**
     * 파일업로드 정보를 리턴한다.
     *
     * @param context
     * @param configFilePath
     * @return
     */
    public HashMap<String,Object> retrieveFileuploadInfo(WebApplicationContext context, String configFilePath);
    
    
    /**
     * 파일업로드 정보를 저장한다.
     *
     * @param context
     * @param jsonData
     * @return
     */
    public HashMap<String,Object> saveFileuploadInfo(WebApplicationContext context,
    		Map<String, Object> jsonData);


}
