// The server's part of the app: values the client reads but never writes.

// Each new user gets a PublicUser at publicUser, readable by all, writable by its owner.
Parse.Cloud.beforeSave(Parse.User, async (request) => {
  if (request.original) {
    return;
  }
  const publicUser = new Parse.Object('PublicUser');
  publicUser.set('purchases', []);
  const acl = new Parse.ACL();
  acl.setPublicReadAccess(true);
  publicUser.setACL(acl);
  await publicUser.save(null, { useMasterKey: true });
  // a pointer, so that the client fetches the whole object
  request.object.set('publicUser', Parse.Object.extend('PublicUser').createWithoutData(publicUser.id));
});

Parse.Cloud.afterSave(Parse.User, async (request) => {
  if (request.original) {
    return;
  }
  // another instance: the one at publicUser goes back to the client as a pointer
  const publicUser = Parse.Object.extend('PublicUser').createWithoutData(request.object.get('publicUser').id);
  const acl = new Parse.ACL(request.object);
  acl.setPublicReadAccess(true);
  publicUser.setACL(acl);
  await publicUser.save(null, { useMasterKey: true });
});

// Each saved Post carries the name of the user who saves it.
Parse.Cloud.beforeSave('Post', (request) => {
  if (request.user) {
    request.object.set('userName', request.user.getUsername());
  }
});
