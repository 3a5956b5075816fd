/*
 * Spring Data JPA repository for detached disk entities keyed by string id, with a derived query
 * listing every entry for one VM id.
 */
package org.fenlario.adapter.persistence;

import java.util.List;

import org.fenlario.adapter.persistence.entity.DetachedDiskEntity;
import org.springframework.data.jpa.repository.JpaRepository;

public interface DetachedDiskRepository extends JpaRepository<DetachedDiskEntity, String> {

    List<DetachedDiskEntity> findByVmId(String vmId);
}
