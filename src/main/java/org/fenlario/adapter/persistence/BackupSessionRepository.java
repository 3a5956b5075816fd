/*
 * Spring Data JPA repository for backup session entities keyed by string id, with a derived query
 * listing every session for one VM id.
 */
package org.fenlario.adapter.persistence;

import java.util.List;

import org.fenlario.adapter.persistence.entity.BackupSessionEntity;
import org.springframework.data.jpa.repository.JpaRepository;

public interface BackupSessionRepository extends JpaRepository<BackupSessionEntity, String> {

    List<BackupSessionEntity> findByVmId(String vmId);
}
