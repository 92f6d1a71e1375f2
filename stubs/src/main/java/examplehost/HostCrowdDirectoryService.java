// Example host: the user directory's CrowdDirectoryService over the host user store: the
// directories, their order, and adding, changing and removing them.
package examplehost;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Crowd directory administration over HostUserStore: add and update copy name, description, active
 * flag, allowed operations and attributes into the stored directory under the store's lock,
 * replacing the old operation and attribute sets; removal reports whether the id existed.
 */
public class HostCrowdDirectoryService implements CrowdDirectoryService {
    private final HostUserStore store;

    public HostCrowdDirectoryService(HostUserStore store) {
        this.store = store;
    }

    @Override
    public List<Directory> findAllDirectories() {
        return store.getDirectories().stream().map(HostDirectoryManager::toDirectory).collect(Collectors.toList());
    }

    @Override
    public Directory findDirectoryById(long directoryId) {
        return store.getDirectory(directoryId).map(HostDirectoryManager::toDirectory).orElse(null);
    }

    private static void copy(Directory from, HostUserStore.StoredDirectory to) {
        to.name = from.getName();
        to.description = from.getDescription();
        to.active = from.isActive();
        to.allowedOperations.clear();
        from.getAllowedOperations().stream().map(OperationType::name).forEach(to.allowedOperations::add);
        to.attributes.clear();
        to.attributes.putAll(from.getAttributes());
    }

    @Override
    public Directory addDirectory(Directory directory) {
        synchronized (store) {
            HostUserStore.StoredDirectory d = store.addDirectory(directory.getName(), directory.getType().name());
            copy(directory, d);
            return HostDirectoryManager.toDirectory(d);
        }
    }

    @Override
    public Directory updateDirectory(Directory directory) {
        synchronized (store) {
            HostUserStore.StoredDirectory d = store.getDirectory(directory.getId())
                    .orElseThrow(() -> new IllegalArgumentException("No directory " + directory.getId()));
            copy(directory, d);
            return HostDirectoryManager.toDirectory(d);
        }
    }

    @Override
    public boolean removeDirectory(long directoryId) {
        synchronized (store) {
            boolean exists = store.getDirectory(directoryId).isPresent();
            store.removeDirectory(directoryId);
            return exists;
        }
    }

    @Override
    public void setDirectoryPosition(long directoryId, int position) {
        store.moveDirectory(directoryId, position);
    }
}
