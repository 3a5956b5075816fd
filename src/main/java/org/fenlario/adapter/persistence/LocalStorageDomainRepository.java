/*
 * Spring Data JPA repository for local storage domain entities keyed by string id. Its derived
 * query returns the domain matching both a primary storage uuid and a host uuid, or empty when
 * there is none.
 */
package org.fenlario.adapter.persistence;

import java.util.Optional;

import org.fenlario.adapter.persistence.entity.LocalStorageDomainEntity;
import org.springframework.data.jpa.repository.JpaRepository;

public interface LocalStorageDomainRepository extends JpaRepository<LocalStorageDomainEntity, String> {

    Optional<LocalStorageDomainEntity> findByPrimaryStorageUuidAndHostUuid(String primaryStorageUuid, String hostUuid);
}
