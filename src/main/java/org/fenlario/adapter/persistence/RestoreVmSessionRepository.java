/*
 * Spring Data JPA repository for restore-VM session rows, keyed by the string VM GUID.
 */
package org.fenlario.adapter.persistence;

import org.fenlario.adapter.persistence.entity.RestoreVmSessionEntity;
import org.springframework.data.jpa.repository.JpaRepository;

public interface RestoreVmSessionRepository extends JpaRepository<RestoreVmSessionEntity, String> {
}
