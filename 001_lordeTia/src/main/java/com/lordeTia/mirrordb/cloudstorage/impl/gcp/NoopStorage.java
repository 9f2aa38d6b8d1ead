/*
 * Implements the Google Cloud Storage client interface with methods that do no work and reach no
 * bucket. Methods that return an object give null, boolean methods give false, byte reads give an
 * empty array, and void methods return at once. The class has no fields or state, so instances are
 * interchangeable and calls may come in any order. Code that needs a Storage value can therefore
 * run without contacting the service, but it sees a store that is always empty and never accepts
 * writes.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.gcp;

import com.google.api.gax.paging.Page;
import com.google.cloud.Policy;
import com.google.cloud.ReadChannel;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Acl;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.CopyWriter;
import com.google.cloud.storage.HmacKey;
import com.google.cloud.storage.Notification;
import com.google.cloud.storage.NotificationInfo;
import com.google.cloud.storage.PostPolicyV4;
import com.google.cloud.storage.ServiceAccount;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageBatch;
import com.google.cloud.storage.StorageOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The suppression hides inspections about these overrides returning null without nullability
 * annotations, and about overriding Storage members the library marks deprecated.
 */
@SuppressWarnings({"NullableProblems", "deprecation"})
public class NoopStorage implements Storage {

	// Each create overload ignores its arguments and returns null, so no bucket or blob exists
	// afterwards and any caller that dereferences the result gets a NullPointerException.
	@Override
	public Bucket create(final BucketInfo bucketInfo, final BucketTargetOption... options) {
		return null;
	}

	@Override
	public Blob create(final BlobInfo blobInfo, final BlobTargetOption... options) {
		return null;
	}

	@Override
	public Blob create(final BlobInfo blobInfo, final byte[] content, final BlobTargetOption... options) {
		return null;
	}

	@Override
	public Blob create(
		final BlobInfo blobInfo, final byte[] content, final int offset, final int length, final BlobTargetOption... options) {

		return null;
	}

	@Override
	public Blob create(final BlobInfo blobInfo, final InputStream content, final BlobWriteOption... options) {
		return null;
	}

	// The createFrom overloads declare IOException only because the interface does; the path or
	// stream is never read, so a missing file or closed stream never raises it and the content is
	// left unconsumed.
	@Override
	public Blob createFrom(final BlobInfo blobInfo, final Path path, final BlobWriteOption... options) throws IOException {
		return null;
	}

	@Override
	public Blob createFrom(final BlobInfo blobInfo, final Path path, final int bufferSize, final BlobWriteOption... options)
		throws IOException {

		return null;
	}

	@Override
	public Blob createFrom(final BlobInfo blobInfo, final InputStream content, final BlobWriteOption... options) throws IOException {
		return null;
	}

	@Override
	public Blob createFrom(
		final BlobInfo blobInfo, final InputStream content, final int bufferSize, final BlobWriteOption... options)
		throws IOException {

		return null;
	}

	// Every bucket or blob lookup returns null, which Storage callers read as "not found", so the
	// store always looks empty whatever was created before.
	@Override
	public Bucket get(final String bucket, final BucketGetOption... options) {
		return null;
	}

	@Override
	public Bucket lockRetentionPolicy(final BucketInfo bucket, final BucketTargetOption... options) {
		return null;
	}

	@Override
	public Blob get(final String bucket, final String blob, final BlobGetOption... options) {
		return null;
	}

	@Override
	public Blob get(final BlobId blob, final BlobGetOption... options) {
		return null;
	}

	@Override
	public Blob get(final BlobId blob) {
		return null;
	}

	// restore returns null for every id, so nothing is reported as restored.
	@Override
	public Blob restore(final BlobId blobId, final BlobRestoreOption... blobRestoreOptions) {
		return null;
	}

	// Both list methods return null rather than an empty Page, so a caller must check for null
	// before iterating pages or values.
	@Override
	public Page<Bucket> list(final BucketListOption... options) {
		return null;
	}

	@Override
	public Page<Blob> list(final String bucket, final BlobListOption... options) {
		return null;
	}

	// The update overloads change nothing and return null instead of the updated bucket or blob.
	@Override
	public Bucket update(final BucketInfo bucketInfo, final BucketTargetOption... options) {
		return null;
	}

	@Override
	public Blob update(final BlobInfo blobInfo, final BlobTargetOption... options) {
		return null;
	}

	@Override
	public Blob update(final BlobInfo blobInfo) {
		return null;
	}

	// Every delete returns false, the Storage result for "nothing was deleted", including for
	// names that were never created.
	@Override
	public boolean delete(final String bucket, final BucketSourceOption... options) {
		return false;
	}

	@Override
	public boolean delete(final String bucket, final String blob, final BlobSourceOption... options) {
		return false;
	}

	@Override
	public boolean delete(final BlobId blob, final BlobSourceOption... options) {
		return false;
	}

	@Override
	public boolean delete(final BlobId blob) {
		return false;
	}

	// compose and copy start no server-side operation; copy returns no CopyWriter, so there is
	// nothing to poll for progress or completion.
	@Override
	public Blob compose(final ComposeRequest composeRequest) {
		return null;
	}

	@Override
	public CopyWriter copy(final CopyRequest copyRequest) {
		return null;
	}

	// readAllBytes returns a new zero-length array on each call instead of null, so callers can
	// read its length or wrap it in a stream without a check; the content looks like that of an
	// empty blob.
	@Override
	public byte[] readAllBytes(final String bucket, final String blob, final BlobSourceOption... options) {
		return new byte[0];
	}

	@Override
	public byte[] readAllBytes(final BlobId blob, final BlobSourceOption... options) {
		return new byte[0];
	}

	// batch returns null, so no StorageBatch exists to queue operations on or submit.
	@Override
	public StorageBatch batch() {
		return null;
	}

	// reader and writer return null channels, so no data can be streamed in either direction.
	@Override
	public ReadChannel reader(final String bucket, final String blob, final BlobSourceOption... options) {
		return null;
	}

	@Override
	public ReadChannel reader(final BlobId blob, final BlobSourceOption... options) {
		return null;
	}

	// Both downloadTo overloads return at once: no file is created at the path, and nothing is
	// written to or flushed on the output stream, which the caller still owns and must close.
	@Override
	public void downloadTo(final BlobId blob, final Path path, final BlobSourceOption... options) {

	}

	@Override
	public void downloadTo(final BlobId blob, final OutputStream outputStream, final BlobSourceOption... options) {

	}

	@Override
	public WriteChannel writer(final BlobInfo blobInfo, final BlobWriteOption... options) {
		return null;
	}

	@Override
	public WriteChannel writer(final URL signedURL) {
		return null;
	}

	// signUrl and every generateSignedPostPolicyV4 overload return null without computing a
	// signature or reading the duration, unit, fields or conditions.
	@Override
	public URL signUrl(final BlobInfo blobInfo, final long duration, final TimeUnit unit, final SignUrlOption... options) {
		return null;
	}

	@Override
	public PostPolicyV4 generateSignedPostPolicyV4(
		final BlobInfo blobInfo, final long duration, final TimeUnit unit, final PostPolicyV4.PostFieldsV4 fields,
		final PostPolicyV4.PostConditionsV4 conditions, final PostPolicyV4Option... options) {

		return null;
	}

	@Override
	public PostPolicyV4 generateSignedPostPolicyV4(
		final BlobInfo blobInfo, final long duration, final TimeUnit unit, final PostPolicyV4.PostFieldsV4 fields, final PostPolicyV4Option... options) {

		return null;
	}

	@Override
	public PostPolicyV4 generateSignedPostPolicyV4(
		final BlobInfo blobInfo, final long duration, final TimeUnit unit, final PostPolicyV4.PostConditionsV4 conditions, final PostPolicyV4Option... options) {

		return null;
	}

	@Override
	public PostPolicyV4 generateSignedPostPolicyV4(
		final BlobInfo blobInfo, final long duration, final TimeUnit unit, final PostPolicyV4Option... options) {

		return null;
	}

	// The batch get, update and delete overloads return null rather than a list with one entry per
	// id or info, so per-item results cannot be indexed.
	@Override
	public List<Blob> get(final BlobId... blobIds) {
		return null;
	}

	@Override
	public List<Blob> get(final Iterable<BlobId> blobIds) {
		return null;
	}

	@Override
	public List<Blob> update(final BlobInfo... blobInfos) {
		return null;
	}

	@Override
	public List<Blob> update(final Iterable<BlobInfo> blobInfos) {
		return null;
	}

	@Override
	public List<Boolean> delete(final BlobId... blobIds) {
		return null;
	}

	@Override
	public List<Boolean> delete(final Iterable<BlobId> blobIds) {
		return null;
	}

	// Bucket and blob ACL calls behave alike: get, create, update and list return null, and
	// deleteAcl returns false.
	@Override
	public Acl getAcl(final String bucket, final Acl.Entity entity, final BucketSourceOption... options) {
		return null;
	}

	@Override
	public Acl getAcl(final String bucket, final Acl.Entity entity) {
		return null;
	}

	@Override
	public boolean deleteAcl(final String bucket, final Acl.Entity entity, final BucketSourceOption... options) {
		return false;
	}

	@Override
	public boolean deleteAcl(final String bucket, final Acl.Entity entity) {
		return false;
	}

	@Override
	public Acl createAcl(final String bucket, final Acl acl, final BucketSourceOption... options) {
		return null;
	}

	@Override
	public Acl createAcl(final String bucket, final Acl acl) {
		return null;
	}

	@Override
	public Acl updateAcl(final String bucket, final Acl acl, final BucketSourceOption... options) {
		return null;
	}

	@Override
	public Acl updateAcl(final String bucket, final Acl acl) {
		return null;
	}

	@Override
	public List<Acl> listAcls(final String bucket, final BucketSourceOption... options) {
		return null;
	}

	@Override
	public List<Acl> listAcls(final String bucket) {
		return null;
	}

	// Default object ACL calls follow the same pattern: null for reads and writes, false for
	// delete.
	@Override
	public Acl getDefaultAcl(final String bucket, final Acl.Entity entity) {
		return null;
	}

	@Override
	public boolean deleteDefaultAcl(final String bucket, final Acl.Entity entity) {
		return false;
	}

	@Override
	public Acl createDefaultAcl(final String bucket, final Acl acl) {
		return null;
	}

	@Override
	public Acl updateDefaultAcl(final String bucket, final Acl acl) {
		return null;
	}

	@Override
	public List<Acl> listDefaultAcls(final String bucket) {
		return null;
	}

	@Override
	public Acl getAcl(final BlobId blob, final Acl.Entity entity) {
		return null;
	}

	@Override
	public boolean deleteAcl(final BlobId blob, final Acl.Entity entity) {
		return false;
	}

	@Override
	public Acl createAcl(final BlobId blob, final Acl acl) {
		return null;
	}

	@Override
	public Acl updateAcl(final BlobId blob, final Acl acl) {
		return null;
	}

	@Override
	public List<Acl> listAcls(final BlobId blob) {
		return null;
	}

	// HMAC key calls create, look up and change nothing; deleteHmacKey returns silently, and the
	// others return null.
	@Override
	public HmacKey createHmacKey(final ServiceAccount serviceAccount, final CreateHmacKeyOption... options) {
		return null;
	}

	@Override
	public Page<HmacKey.HmacKeyMetadata> listHmacKeys(final ListHmacKeysOption... options) {
		return null;
	}

	@Override
	public HmacKey.HmacKeyMetadata getHmacKey(final String accessId, final GetHmacKeyOption... options) {
		return null;
	}

	@Override
	public void deleteHmacKey(final HmacKey.HmacKeyMetadata hmacKeyMetadata, final DeleteHmacKeyOption... options) {

	}

	@Override
	public HmacKey.HmacKeyMetadata updateHmacKeyState(final HmacKey.HmacKeyMetadata hmacKeyMetadata, final HmacKey.HmacKeyState state, final UpdateHmacKeyOption... options) {
		return null;
	}

	// IAM policy reads and writes return null, and testIamPermissions returns null rather than one
	// Boolean per requested permission.
	@Override
	public Policy getIamPolicy(final String bucket, final BucketSourceOption... options) {
		return null;
	}

	@Override
	public Policy setIamPolicy(final String bucket, final Policy policy, final BucketSourceOption... options) {
		return null;
	}

	@Override
	public List<Boolean> testIamPermissions(final String bucket, final List<String> permissions, final BucketSourceOption... options) {
		return null;
	}

	// Returns null for every project id.
	@Override
	public ServiceAccount getServiceAccount(final String projectId) {
		return null;
	}

	// Notification calls return null for create, get and list, and false for delete.
	@Override
	public Notification createNotification(final String bucket, final NotificationInfo notificationInfo) {
		return null;
	}

	@Override
	public Notification getNotification(final String bucket, final String notificationId) {
		return null;
	}

	@Override
	public List<Notification> listNotifications(final String bucket) {
		return null;
	}

	@Override
	public boolean deleteNotification(final String bucket, final String notificationId) {
		return false;
	}

	// getOptions returns null, so code that reads client settings such as the project id or host
	// from this instance gets a NullPointerException.
	@Override
	public StorageOptions getOptions() {
		return null;
	}

	// moveBlob moves nothing and returns null.
	@Override
	public Blob moveBlob(final MoveBlobRequest moveBlobRequest) {
		return null;
	}
}
