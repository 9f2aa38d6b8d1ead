package com.lordeTia.util;

import com.lordeTia.service.LordeTiaException;

import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

/**
 * Static helpers for Quartz jobs that need Spring objects; they require the scheduler context to
 * hold the application context under the key "applicationContext".
 */
public class QuartzUtils {

  private QuartzUtils() {

  }
  
  /**
   * Retrieve Spring environment from application context in Quartz job.
   * 
   * @param context quartz job context
   * @return Spring environment
   */
  public static Environment getEnvironment(JobExecutionContext context) {
    Environment env = getApplicationContext(context).getEnvironment();
    // Assert throws IllegalArgumentException on null.
    Assert.notNull(env, "Environment must not be null.");
    return env;
  }
  
  /**
   * Retrieve Spring bean from application context in Quartz job.
   * 
   * @param beanName bean name
   * @param clazz type
   * @param context quartz job context
   * @return Spring bean instance
   */
  public static <T> T getBean(String beanName, Class<T> clazz, JobExecutionContext context) {
    // getBean already throws when no matching bean exists, so the assert only catches a null
    // returned by the context.
    T bean = getApplicationContext(context).getBean(beanName, clazz);
    Assert.notNull(bean, beanName + " must not be null.");
    return bean;
  }
  
  /**
   * Retrieve Spring bean from application context in Quartz job.
   * 
   * @param clazz type
   * @param context quartz job context
   * @return Spring bean instance
   */
  public static <T> T getBean(Class<T> clazz, JobExecutionContext context) {
    T bean = getApplicationContext(context).getBean(clazz);
    Assert.notNull(bean, clazz.getSimpleName() + " must not be null.");
    return bean;
  }

  /**
   * Retrieve application context from Quartz job context.
   * 
   * @param context quartz job execution context
   * @return application context
   */
  public static ApplicationContext getApplicationContext(JobExecutionContext context) {
    try {
      // The key must match the one under which the application context was put into the scheduler
      // context; a missing entry fails the assert with IllegalArgumentException, not
      // LordeTiaException.
      ApplicationContext applicationContext = (ApplicationContext) context.getScheduler()
          .getContext().get("applicationContext");
      Assert.notNull(applicationContext, "Application context must not be null.");
      
      return applicationContext;
    } catch (SchedulerException ex) {
      // The checked SchedulerException is wrapped, so callers do not have to declare it.
      throw new LordeTiaException("Could not retrieve application context.", ex);
    }
  }
  
}
