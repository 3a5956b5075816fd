/*
 * Spring Data JPA repository for image transfer session entities keyed by string id, with a
 * derived query listing every session for one disk id.
 */
package org.fenlario.adapter.persistence;

import java.util.List;

import org.fenlario.adapter.persistence.entity.ImageTransferSessionEntity;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ImageTransferSessionRepository extends JpaRepository<ImageTransferSessionEntity, String> {

    List<ImageTransferSessionEntity> findByDiskId(String diskId);
}
