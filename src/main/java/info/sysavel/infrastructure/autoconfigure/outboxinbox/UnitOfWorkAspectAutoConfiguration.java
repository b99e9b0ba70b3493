/*
 * Supplies a UnitOfWorkAspect built from the UnitOfWorkProvider bean and every OutboxRepository
 * bean, but only if the application defines no aspect of its own.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox;

import info.sysavel.application.OutboxRepository;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.application.aspect.UnitOfWorkAspect;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@ConditionalOnClass(value = {UnitOfWorkAspect.class})
public class UnitOfWorkAspectAutoConfiguration {

  // The List parameter gathers all OutboxRepository beans, whatever their aggregate type. The bean
  // is skipped whenever any UnitOfWorkAspect bean already exists.
  @Bean
  @ConditionalOnMissingBean(UnitOfWorkAspect.class)
  public UnitOfWorkAspect unitOfWorkAspect(
      UnitOfWorkProvider unitOfWorkProvider,
      List<OutboxRepository<?>> outboxRepositories
  ) {
    return new UnitOfWorkAspect(unitOfWorkProvider, outboxRepositories);
  }

}
