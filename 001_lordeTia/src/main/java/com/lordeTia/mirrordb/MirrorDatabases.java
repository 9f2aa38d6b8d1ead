/*
 * Looks up mirror database wrappers by mirror DB id or sync id, visits them, lists their infos,
 * picks primary database or file system endpoints, and counts them.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.mirrordb.config.MirrorDbInfo;

import java.util.List;
import java.util.function.Consumer;

public interface MirrorDatabases {

  MirrorDatabaseWrapper findByMirrorDbId(Long mirrorDbId);

  MirrorDatabaseWrapper findBySyncId(Long syncId);

  void forEach(Consumer<MirrorDatabaseWrapper> callback);

  List<MirrorDbInfo> getAllMirrorDbInfos();

  MirrorDbInfo findPrimaryEndpointInfo();

  Long findPrimaryDbOrFsId();

  MirrorDbInfo findMirrorInfoOrPrimary(Long mirrorDbId, Long mirrorFsId);

  Long findPrimaryDatabaseEndpointId();

  Long findPrimaryFileSystemEndpointId();

  int totalCount();

}
