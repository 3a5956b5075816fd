/*
 * Spring Data JPA repository for snapshot proxy attachment rows, keyed by string id.
 */
package org.fenlario.adapter.persistence;

import java.util.Optional;

import org.fenlario.adapter.persistence.entity.SnapshotProxyAttachmentEntity;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SnapshotProxyAttachmentRepository extends JpaRepository<SnapshotProxyAttachmentEntity, String> {

    /**
     * Derived query that matches both the proxy VM id and the source disk id, and returns an empty
     * Optional when no row matches.
     */
    Optional<SnapshotProxyAttachmentEntity> findByProxyVmIdAndSourceDiskId(String proxyVmId, String sourceDiskId);
}
