/*
 * Stand-in for the alrelix framework's BeanRefreshManager: a small working replacement
 * with only what the management agent calls. The real framework class is not part of this project.
 */
package alrelix.refresh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 설정 파일의 bean 정의를 두 단계(준비, 확정)로 실행 중인 ApplicationContext에 다시 적용한다.
 */
public class BeanRefreshManager implements ApplicationContextAware {

	private ApplicationContext applicationContext;

	private final Map<String, DefaultListableBeanFactory> preparedFactories = new ConcurrentHashMap<String, DefaultListableBeanFactory>();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * configPath의 bean 정의를 모두 읽어 beanName의 갱신을 준비한다.
	 */
	public void prepareRefresh(String beanName, String configPath) {
		DefaultListableBeanFactory preparedFactory = new DefaultListableBeanFactory();
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(preparedFactory);
		reader.setResourceLoader(applicationContext);
		reader.loadBeanDefinitions(configPath);
		if (!preparedFactory.containsBeanDefinition(beanName)) {
			throw new NoSuchBeanDefinitionException(beanName, "not defined in " + configPath);
		}
		preparedFactories.put(beanName, preparedFactory);
	}

	/**
	 * 준비된 bean 정의를 실행 중인 context에 등록한다. 다음 조회부터 새 정의로 bean이 만들어진다.
	 */
	public void confirmRefresh(String beanName) {
		DefaultListableBeanFactory preparedFactory = preparedFactories.remove(beanName);
		if (preparedFactory == null) {
			throw new IllegalStateException("No refresh prepared for bean '" + beanName + "'");
		}
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry) ((ConfigurableApplicationContext) applicationContext).getBeanFactory();
		for (String name : preparedFactory.getBeanDefinitionNames()) {
			registry.registerBeanDefinition(name, preparedFactory.getBeanDefinition(name));
		}
	}

	/**
	 * beanName에 대해 준비된 내용을 버린다.
	 */
	public void rollback(String beanName) {
		preparedFactories.remove(beanName);
	}
}
