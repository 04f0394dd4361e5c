// The server's part of the app: values the client reads but never writes.

// Each new user gets a PublicUser at publicUser, readable by all, writable by its owner.
Parse.Cloud.beforeSave(Parse.User, async (request) => {
  if (request.original || request.object.get('publicUser')) {
    return;
  }
  const publicUser = new Parse.Object('PublicUser');
  publicUser.set('purchases', []);
  const acl = new Parse.ACL();
  acl.setPublicReadAccess(true);
  publicUser.setACL(acl);
  await publicUser.save(null, { useMasterKey: true });
  request.object.set('publicUser', publicUser);
});

Parse.Cloud.afterSave(Parse.User, async (request) => {
  const publicUser = request.object.get('publicUser');
  if (request.original || !publicUser) {
    return;
  }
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
