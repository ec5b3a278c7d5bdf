/*
 * The journal's moments: a note with one photo, kept in IndexedDB on the phone. Photos are scaled
 * down to at most 1280 px on the longest side and kept as JPEG data URLs.
 */
'use strict';
window.FenmetixPhotos = (() => {
  const open = () => new Promise((resolve, reject) => {
    const request = indexedDB.open('fenmetix-journal', 1);
    request.onupgradeneeded = () => request.result.createObjectStore('moments', { keyPath: 'id' });
    request.onsuccess = () => resolve(request.result);
    request.onerror = () => reject(request.error);
  });
  const run = async (mode, work) => {
    const db = await open();
    return new Promise((resolve, reject) => {
      const tx = db.transaction('moments', mode);
      const request = work(tx.objectStore('moments'));
      tx.oncomplete = () => { db.close(); resolve(request.result); };
      tx.onerror = () => { db.close(); reject(tx.error); };
    });
  };
  const scale = async file => {
    const bitmap = await createImageBitmap(file);
    const ratio = Math.min(1, 1280 / Math.max(bitmap.width, bitmap.height));
    const canvas = document.createElement('canvas');
    canvas.width = Math.max(1, Math.round(bitmap.width * ratio));
    canvas.height = Math.max(1, Math.round(bitmap.height * ratio));
    canvas.getContext('2d').drawImage(bitmap, 0, 0, canvas.width, canvas.height);
    bitmap.close();
    return canvas.toDataURL('image/jpeg', 0.85);
  };
  return {
    async add(file, note) {
      const moment = { id: crypto.randomUUID(), at: Date.now(), note, photo: await scale(file) };
      await run('readwrite', store => store.put(moment));
      return moment;
    },
    async list() {
      const all = await run('readonly', store => store.getAll());
      return all.sort((a, b) => b.at - a.at);
    },
    remove(id) { return run('readwrite', store => store.delete(id)); }
  };
})();
