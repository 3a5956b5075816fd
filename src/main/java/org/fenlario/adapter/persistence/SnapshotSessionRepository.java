/*
 * Spring Data JPA repository for snapshot session rows, keyed by string id.
 */
package org.fenlario.adapter.persistence;

import java.util.List;

import org.fenlario.adapter.persistence.entity.SnapshotSessionEntity;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SnapshotSessionRepository extends JpaRepository<SnapshotSessionEntity, String> {

    /**
     * Derived query that gives an empty list when the VM has no sessions.
     */
    List<SnapshotSessionEntity> findByVmId(String vmId);
}
