package org.jalrenor.storage.binstore.providers.collector;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCollector;

/**
 * This class represents the binary seeker mechanism that seeks the dirs prefix length for each binary provider link
 * It provides validation helper for the gathered information and the fact that it matches between all the binary providers used.
 * a dirsPrefixLength value, in this case, is an Integer and it's considered valid when:
 *  1. there's no defined binary providers which means there's no usage of replica or versioning providers
 *  2. there's no usage of folder prefix property for any of the replica or versioning providers
 *  3. there is usage of folder prefix property for at least one of the replica or versioning providers and the length of all
 *     the folder prefix properties matches for all the replica or versioning providers used
 * in other words:
 * a dirsPrefixLength that results in a negative number / -1 means one of the binary providers prefix length didn't match with the rest of them.
 *
 *
 */
public class DirectoryPrefixLengthCollector implements BinaryProviderCollector {

    private final List<ProviderDirLengthData> providerDirLengthData;
    private Integer dirsPrefixLength;

    public DirectoryPrefixLengthCollector(@NonNull BinaryProviderBase binaryProvider) {
        this.providerDirLengthData = new LinkedList<>();
        this.dirsPrefixLength = null;

        // The provider calls collect back during construction. This must finish filling
        // providerDirLengthData before the lengths are compared.
        binaryProvider.collect(this);

        gatherDirPrefixLengthData();
    }

    private void gatherDirPrefixLengthData(){
        if (providerDirLengthData.isEmpty()) {
            // When no provider reports a prefix length, 0 is stored, and that counts as valid.
            dirsPrefixLength = 0;
        } else {
            // Checking that all the collected providers have the same folder prefix length.
            dirsPrefixLength = providerDirLengthData.get(0).dirNameLength();

            boolean areAllLengthsSame = providerDirLengthData.stream()
                    .skip(1) // starting from the 2nd element, because the first element is already dirsPrefixLength
                    .allMatch(pair -> pair.dirNameLength().equals(dirsPrefixLength));
            if (!areAllLengthsSame) {
                // A mismatch is marked with -1. Lengths 2, 2, 3 give -1, while 2, 2 give 2.
                dirsPrefixLength = -1;
            }
        }
    }

    public boolean validate(@NonNull Consumer<String> consumer) {
        // Only a negative value fails. The message lists every collected provider, including those
        // that match.
        if (dirsPrefixLength < 0) {
            String msg = providerDirLengthData.stream()
                    .map(pair -> String.format("provider %s has %d chars", pair.providerName(), pair.dirNameLength()))
                    .collect(Collectors.joining("; ", "The operation won't be run due to inconsistent binaries directory name length: " , " in their binaries directory name"));
            consumer.accept(msg);
            return false;
        }
        return true;
    }

    public @NonNull
    Integer getDirsPrefixLength() {
        return dirsPrefixLength;
    }

    @Override
    public void collect(@NonNull BinaryProviderBase binaryProvider) {
        // Providers without a folder prefix length add nothing, so they can never cause a
        // mismatch.
        binaryProvider.getFolderPrefixLength().ifPresent(folderLen -> providerDirLengthData.add(new ProviderDirLengthData(binaryProvider.getId(), folderLen)));
    }

    private record ProviderDirLengthData(String providerName, Integer dirNameLength) {
    }
}
